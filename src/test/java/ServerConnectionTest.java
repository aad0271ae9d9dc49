import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * ServerConnection over a real socket, the test playing the server on 127.0.0.1:6595. Checks the
 * bytes the client writes (handshake, a command framed "CODE\x01field;\n") and that one text line and one
 * binary block ("BM;\n", int32-length frames, end frame 00 00 00 02 00 00) reach CommandDispatcher.
 */
public class ServerConnectionTest {

    @Test
    public void framesOutgoingCommandsAndDispatchesTextAndBinaryPackets() throws Exception {
        ServerSocket listener = new ServerSocket(6595, 5, InetAddress.getByName("127.0.0.1"));
        AppRun.startAppOnly();
        listener.setSoTimeout(15000);
        Socket socket = listener.accept();
        socket.setSoTimeout(15000);
        InputStream in = socket.getInputStream();

        assertEquals("delta;\n", line(in));
        assertEquals("CTID\u0001-1;\n", line(in));

        // Text: the client id the server assigns is stored, and the session starts with DJ.
        socket.getOutputStream().write("CTID\u00010\u00011001;\n".getBytes("UTF-8"));
        assertTrue(line(in).startsWith("DJ\u0001local\u0001"));
        assertEquals(1001L, Settings.getClientId());

        // Binary type 8: a friend (username, shown name, group, status, photo id, flags) lands in the contacts.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeShort(8);
        f.writeUTF("carol");
        f.writeUTF("Carol C");
        f.writeUTF("Friends");
        f.writeUTF("Out to lunch");
        f.writeLong(0);
        f.writeShort(0);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(block);
        b.write("BM;\n".getBytes("US-ASCII"));
        b.writeInt(frame.size());
        b.write(frame.toByteArray());
        b.writeInt(2);
        b.writeShort(0);
        socket.getOutputStream().write(block.toByteArray());
        AppRun.waitFor("the contact carol", new Callable<Boolean>() {
            public Boolean call() {
                return ContactEntry.getChatByUsername("carol") != null;
            }
        });
        ChatContact carol = ContactEntry.getChatByUsername("carol");
        assertEquals("Carol C", carol.getDisplayName());
        assertEquals("carol" + Ads.getDomain(), carol.getFullId());

        // After the end frame the reader is back in text mode: a further line still dispatches.
        socket.getOutputStream().write("CTID\u00010\u00011002;\n".getBytes("UTF-8"));
        AppRun.waitFor("the second client id", new Callable<Boolean>() {
            public Boolean call() {
                return Settings.getClientId() == 1002L;
            }
        });
        socket.close();
        listener.close();
    }

    /** The bytes up to and including the next ";\n", as UTF-8. */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int prev = -1;
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
            if (prev == ';' && c == '\n') {
                break;
            }
            prev = c;
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
