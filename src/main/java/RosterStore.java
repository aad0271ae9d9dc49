/*
 * Persists the login token and the contact roster in one store that is opened on first use. The
 * roster record is an int count followed by that many entries. loadRoster rebuilds ContactEntry
 * from it, and saveRoster writes every entry whose isSaved is true. The list screen stays disabled
 * while loading and is enabled again only when the record parses and its count matches
 * ContactEntry.size(); otherwise the whole store is reset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RosterStore
{
    private static PersistentCache store;

    private static PersistentCache getStore()
    {
        if (store == null)
        {
            // The first open deletes the two older stores by name; this runs once per process
            // because store is cached afterwards.
            PersistentCache.deleteStore("twogoRC");
            PersistentCache.deleteStore("rc");
            store = PersistentCache.getInstance("rc3", false, true);
        }

        return store;
    }

    public static String getToken()
    {
        if (Settings.needsVersionUpdate())
        {
            // A pending version update hides any saved token, so callers get an empty string.
            return "";
        }

        byte[] tkn = getStore().getBytes2("tkn");

        if (tkn == null)
        {
            return "";
        }

        String token = "";

        try
        {
            // Any failure while decoding leaves the empty default.
            token = new String(StringUtil.decodeBytes(tkn));
        }
        catch (Throwable t)
        {
        }

        return token;
    }

    public static void saveToken(byte[] tkn)
    {
        getStore().setBytes("tkn", tkn);
    }

    public static void loadRoster()
    {
        boolean invalidBuddyStore = false;
        boolean invalidItemCount = false;

        // A store with no records is marked invalid, which leads to the reset below.
        if (getStore().getRecordCount() == 0)
        {
            invalidBuddyStore = true;
        }

        // Stays disabled for the whole load; only the success branch turns it back on.
        Ads.listScreen.setEnabled(false);

        int count = 0;
        byte[] bytes = getStore().getBytes2("roster");

        if (bytes == null || bytes.length == 0)
        {
            invalidBuddyStore = true;
        }
        else
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                count = dis.readInt();

                int i = count;

                // Capacity is taken from the header before any entry is read.
                ContactEntry.ensureCapacity(i);

                // Post-decrement runs the body exactly count times: for a count of 3, the tests on
                // 3, 2 and 1 pass and 0 ends the loop.
                for (; i-- > 0;)
                {
                    String key = dis.readUTF();
                    String name = dis.readUTF();
                    int type = dis.readInt();
                    short flags = dis.readShort();

                    // Entries of type -2 are stored without group, timestamp and status
                    if (type == -2)
                    {
                        ContactEntry.addOrUpdateBuddy(key, name, "", 0L, flags);
                    }
                    else
                    {
                        String group = dis.readUTF();
                        long timeout = dis.readLong();
                        String label = dis.readUTF();

                        ContactEntry.addOrUpdateChat(key, name, group, label, timeout, flags);
                    }
                }
            }
            catch (Throwable t)
            {
                // A truncated or malformed record, or any failure inside ContactEntry, marks the
                // load invalid.
                invalidItemCount = true;
            }
        }

        // This also catches entries that were present before loading: a header of 3 while
        // ContactEntry.size() is 4 marks the roster invalid.
        if (count != ContactEntry.size())
        {
            invalidItemCount = true;
        }

        if (invalidBuddyStore || invalidItemCount)
        {
            // The reset leaves the list screen disabled.
            clear();
        }
        else
        {
            Ads.listScreen.setEnabled(true);
        }
    }

    public static void saveRoster()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        int i = 0;
        int size = ContactEntry.size();
        // Counts only saved entries, so it can be smaller than size.
        int count = 0;

        try
        {
            while (i < size)
            {
                ContactEntry e = ContactEntry.getBuddyAt(i);

                if (e.isSaved())
                {
                    dos.writeUTF(e.getFullId());
                    dos.writeUTF(e.getDisplayName());
                    dos.writeInt(e.getType());
                    dos.writeShort(e.getFlags());

                    // Only type 0 entries carry group, timestamp and status
                    if (e.getType() == 0)
                    {
                        dos.writeUTF(e.getGroupName());
                        dos.writeLong(e.getTimestamp());
                        dos.writeUTF(e.getStatusText());
                    }

                    count++;
                }

                i++;
            }

            // The count is known only after the loop, so the entries are buffered first and then
            // copied behind the int header; saving two of five entries gives a header of 2.
            byte[] entryBytes = baos.toByteArray();

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(count);
            dos.write(entryBytes);
        }
        catch (IOException e)
        {
            // On a write failure the whole store is reset, and no roster record is written.
            clear();

            return;
        }

        getStore().setBytes("roster", baos.toByteArray());
    }

    public static void clear()
    {
        getStore().reset();
    }
}
