/*
 * Caches user profile fields in a persistent store that is opened on first use. saveProfile writes
 * nine chosen entries of the details array as UTF strings under the contact's full id. loadProfile
 * reads nine back in the same order, so loaded[0] holds details[1] as text, loaded[1] holds
 * details[5], and loaded[8] holds details[14].
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProfileStore
{
    private static PersistentCache store;

    private static PersistentCache getStore()
    {
        if (store == null)
        {
            // The size limit comes from Settings.getMaxLength: 100 while the platform is
            // suspended, else 20.
            store = PersistentCache.getInstance("twogoVP", Settings.getMaxLength(), false, true);
        }

        return store;
    }

    public static void saveProfile(ContactEntry entry, String[] details)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            // Only this first field goes through StringUtil.toText; the others are written as they
            // are.
            dos.writeUTF(StringUtil.toText(details[1]));
            dos.writeUTF((details[5]));
            dos.writeUTF((details[6]));
            dos.writeUTF((details[10]));
            dos.writeUTF((details[11]));
            dos.writeUTF((details[7]));
            dos.writeUTF((details[9]));
            dos.writeUTF((details[12]));
            dos.writeUTF((details[14]));
        }
        catch (IOException e)
        {
            // A failed write stores nothing, so any earlier record for the entry stays.
            return;
        }

        getStore().setBytes(entry.getFullId(), baos.toByteArray());
    }

    public static String[] loadProfile(String userId)
    {
        // The key must be in the same form as ContactEntry.getFullId, which saveProfile uses.
        byte[] bytes = getStore().getBytes2(userId);

        if (bytes == null)
        {
            return null;
        }

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            // The nine slots must match the nine writeUTF calls in saveProfile.
            String[] details = new String[9];

            for (int i = 0; i < details.length; i++)
            {
                details[i] = (dis.readUTF());
            }

            return details;
        }
        catch (IOException e)
        {
            // A short or malformed record gives null, the same as a missing one.
            return null;
        }
    }

    public static void clear()
    {
        getStore().reset();
    }
}
