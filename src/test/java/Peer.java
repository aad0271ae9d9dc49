import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Test helper: a second user on the stand-in server, a plain socket client speaking the client's text protocol
 * (lines "CODE\x01field...;\n"; the server's binary blocks "BM;\n" + frames are kept as "BIN <type>" lines).
 * Received lines are kept with \x01 shown as '|', as the server logs them.
 */
final class Peer {

    private final Socket socket;
    private final OutputStream out;
    private final List<String> received = new ArrayList<String>();
    private final List<byte[]> frames = new ArrayList<byte[]>();

    /** Connects and logs in as the seeded user; returns once the server answered 0L. */
    Peer(String user, String pin) throws Exception {
        socket = new Socket("127.0.0.1", 6595);
        out = socket.getOutputStream();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read();
            }
        }, "peer-" + user);
        reader.setDaemon(true);
        reader.start();
        send("delta");
        send("CTID", "-1");
        send("CLG");
        byte[] challenge = Base64.getDecoder().decode(field(waitFor("CLG|"), 1));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(pin.toLowerCase().getBytes("UTF-8"));
        sha1.update(challenge);
        send("LI", user, Base64.getEncoder().encodeToString(sha1.digest()), "", "0");
        waitFor("0L");
    }

    void send(String... fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(i > 0 ? "\u0001" : "").append(fields[i]);
        }
        synchronized (out) {
            out.write((sb + ";\n").getBytes("UTF-8"));
            out.flush();
        }
    }

    /** Waits up to 15 s for a received line that starts with the prefix, and returns the first such line. */
    String waitFor(String prefix) throws Exception {
        return waitFor(prefix, 0);
    }

    /** As waitFor(prefix), among the lines received after the first `from` ones. */
    String waitFor(String prefix, int from) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (int i = from; i < received.size(); i++) {
                    if (received.get(i).startsWith(prefix)) {
                        return received.get(i);
                    }
                }
                received.wait(200);
            }
        }
        throw new AssertionError("peer never received " + prefix + "; got " + lines());
    }

    /** The payloads of the binary frames received so far (type in the first two bytes). */
    List<byte[]> frames() {
        synchronized (received) {
            return new ArrayList<byte[]>(frames);
        }
    }

    List<String> lines() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    static String field(String line, int index) {
        return line.split("\\|", -1)[index];
    }

    void close() throws IOException {
        socket.close();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int prev = -1;
            for (int b; (b = in.read()) != -1;) {
                if (b == '\n' && prev == ';') {
                    byte[] bytes = line.toByteArray();
                    line.reset();
                    prev = -1;
                    String text = new String(bytes, 0, bytes.length - 1, "UTF-8");
                    if (text.equals("BM")) {
                        readBinary(in);
                    } else {
                        add(text.replace('\u0001', '|'), null);
                    }
                    continue;
                }
                line.write(b);
                prev = b;
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void readBinary(DataInputStream in) throws IOException {
        while (true) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            int type = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
            if (frame.length == 2 && type == 0) {
                return;
            }
            add("BIN " + type, frame);
        }
    }

    private void add(String text, byte[] frame) {
        synchronized (received) {
            received.add(text);
            if (frame != null) {
                frames.add(frame);
            }
            received.notifyAll();
        }
    }
}
