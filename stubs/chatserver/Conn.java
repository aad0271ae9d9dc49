package chatserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client socket. The reader thread cuts the byte stream at ";\n" (as SocketWriter writes it), splits on
 * \x01 keeping empty fields and hands each line to the handlers under ChatServer.LOCK. Sending only queues
 * bytes; a writer thread drains the queue. Server-to-client framing is ReaderThread's: text lines
 * "CODE\x01f...;\n", and binary blocks "BM;\n" + (int32 length + payload)* + the end frame 00 00 00 02 00 00.
 */
final class Conn extends Thread {
    private static final byte[] CLOSE = new byte[0];
    private static final int MAX_LINE = 8 << 20;

    final int id;
    private final Socket socket;
    private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
    private volatile boolean closed;

    /** Logged-in account, or null. */
    Account user;
    /** Challenge sent with CLG, checked by the next LI. */
    byte[] challenge;
    /** Public and private rooms this connection is in (room keys). */
    final Set<String> rooms = new HashSet<String>();
    /** Profile photo chunks (IS), chunked uploads (FUB), outgoing file shares (SUSF) by the client's ids. */
    final Map<String, String[]> photoChunks = new HashMap<String, String[]>();
    final Map<String, Media.Upload> uploads = new HashMap<String, Media.Upload>();
    final Map<String, Media.Transfer> sending = new HashMap<String, Media.Transfer>();
    /** Private rooms created on this connection, in order: the client titles them "My Private Room n". */
    final java.util.List<String> createdRooms = new java.util.ArrayList<String>();

    Conn(int id, Socket socket) {
        this.id = id;
        this.socket = socket;
        setName("conn-" + id);
    }

    public void run() {
        ChatServer.log("#" + id + " connected from " + socket.getRemoteSocketAddress());
        Thread writer = new Thread(new Runnable() {
            public void run() {
                writeLoop();
            }
        }, "conn-" + id + "-writer");
        writer.setDaemon(true);
        writer.start();
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int prev = -1;
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n' && prev == ';') {
                    byte[] bytes = line.toByteArray();
                    line.reset();
                    prev = -1;
                    handle(new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8));
                    continue;
                }
                if (line.size() >= MAX_LINE) {
                    ChatServer.log("#" + id + " line too long, closing");
                    break;
                }
                line.write(b);
                prev = b;
            }
        } catch (IOException e) {
            ChatServer.log("#" + id + " read error: " + e.getMessage());
        } finally {
            synchronized (ChatServer.LOCK) {
                Session.disconnected(this);
            }
            close();
            ChatServer.log("#" + id + " closed");
        }
    }

    private void handle(String line) {
        ChatServer.log("#" + id + " < " + show(line));
        String[] parts = line.split("\u0001", -1);
        synchronized (ChatServer.LOCK) {
            if (closed) {
                return;
            }
            try {
                Session.handle(this, parts);
            } catch (RuntimeException e) {
                ChatServer.log("#" + id + " ! " + parts[0] + ": " + e);
            }
        }
    }

    private void writeLoop() {
        try {
            OutputStream os = socket.getOutputStream();
            while (true) {
                byte[] data = out.take();
                if (data == CLOSE) {
                    break;
                }
                os.write(data);
                os.flush();
            }
        } catch (IOException e) {
            ChatServer.log("#" + id + " write error: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Stops the connection once everything queued so far is written. */
    void close() {
        if (!closed) {
            closed = true;
            out.add(CLOSE);
        }
    }

    boolean isClosed() {
        return closed;
    }

    /** One text line. A field may not hold \x01 or ";\n" (they would break the client's framing). */
    void send(String... fields) {
        if (closed) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append('\u0001');
            }
            String f = fields[i] == null ? "" : fields[i];
            sb.append(f.replace('\u0001', ' ').replace(";\n", "; \n"));
        }
        String line = sb.toString();
        ChatServer.log("#" + id + " > " + show(line));
        out.add((line + ";\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A binary block: "BM;\n", each payload as int32 length + bytes, then the end frame. */
    void sendBinary(List<byte[]> frames) {
        if (closed || frames.isEmpty()) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        StringBuilder shown = new StringBuilder("BM; [binary");
        try {
            data.write("BM;\n".getBytes(StandardCharsets.US_ASCII));
            for (byte[] frame : frames) {
                data.writeInt(frame.length);
                data.write(frame);
                shown.append(" type=").append(((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF)).append('/').append(frame.length);
            }
            data.writeInt(2);
            data.writeShort(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ChatServer.log("#" + id + " > " + shown.append("; end]"));
        out.add(bytes.toByteArray());
    }

    void sendBinary(byte[] frame) {
        sendBinary(java.util.Collections.singletonList(frame));
    }

    /** Log form of a line: \x01 as '|', other control characters as \xNN, long lines cut. */
    static String show(String line) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length() && sb.length() < 240; i++) {
            char c = line.charAt(i);
            if (c == 1) {
                sb.append('|');
            } else if (c < 32) {
                sb.append(String.format("\\x%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        if (sb.length() >= 240) {
            sb.append("...(").append(line.length()).append(" chars)");
        }
        return sb.toString();
    }

    /** Builds one binary payload: int16 type, then fields in ByteReader's big-endian layout. */
    static final class Bin {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(bytes);

        Bin(int type) {
            s(type);
        }

        Bin b(int v) {
            try {
                data.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Bin s(int v) {
            try {
                data.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Bin i(int v) {
            try {
                data.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Bin l(long v) {
            try {
                data.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** str: int16 length + UTF-8 bytes (ByteReader.readString). */
        Bin str(String v) {
            byte[] b = (v == null ? "" : v).getBytes(StandardCharsets.UTF_8);
            return s(b.length).raw(b);
        }

        /** lstr: int32 length + UTF-8 bytes (the client's readLongString). */
        Bin lstr(String v) {
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            return i(b.length).raw(b);
        }

        /** Bytes up to the end of the frame (the client's readBytes). */
        Bin raw(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        byte[] done() {
            return bytes.toByteArray();
        }
    }
}
