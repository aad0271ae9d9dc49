package chatserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Profile photos (IS + PIU, IG), chunked uploads (FUB/FUP/FUE) for voice notes and album photos, the album
 * (PAIU/PAIG/PAID, IG2), voice-note download (VD) and files shared between users (SUSF + FLP, SUE, SUA, SUR,
 * SUSC). Upload chunks are Base64 text as ChunkedSender cuts it; they are joined and decoded on the server,
 * except shared files, whose chunks are passed on unchanged.
 */
final class Media {
    private static final int THUMB_SIZE = 64;
    private static final int PHOTO_CHUNK = 2048;
    private static final int BLOCK = 4096;
    /** AMR-NB frame sizes in bytes (header byte included) by frame type. */
    private static final int[] AMR_FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    static final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();
    private static final Map<String, byte[]> thumbs = new HashMap<String, byte[]>();
    /** Uploaded files (voice notes, album photos) by key. */
    static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** File and friend shares offered to their target, by share id. */
    static final Map<String, Transfer> transfers = new HashMap<String, Transfer>();
    private static int shareCounter;

    private Media() {
    }

    static boolean handle(Conn c, String[] p) {
        Account a = c.user;
        String cmd = p[0];
        switch (cmd) {
            case "IS": {
                int count = ChatServer.num(ChatServer.f(p, 2), 0);
                int index = ChatServer.num(ChatServer.f(p, 3), -1);
                String[] chunks = c.photoChunks.get(ChatServer.f(p, 1));
                if (chunks == null && count > 0 && count < 100000) {
                    chunks = new String[count];
                    c.photoChunks.put(ChatServer.f(p, 1), chunks);
                }
                if (chunks != null && index >= 0 && index < chunks.length) {
                    chunks[index] = ChatServer.f(p, 4);
                }
                return true;
            }
            case "PIU": {
                byte[] photo = join(c.photoChunks.remove(ChatServer.f(p, 1)));
                if (photo == null) {
                    c.send("I", "Profile Photo", "The photo did not arrive complete. Please try again.");
                    return true;
                }
                setProfilePhoto(a, photo);
                return true;
            }
            case "IG": {
                long id = Long.parseLong(ChatServer.f(p, 1).trim());
                boolean full = "M".equals(ChatServer.f(p, 2));
                byte[] photo = photos.get(id);
                if (photo == null) {
                    c.sendBinary(new Conn.Bin(1).l(id).b(full ? 1 : 0).s(1).s(0).i(-1).done());
                    return true;
                }
                byte[] data = full ? photo : thumbnail("p" + id, photo);
                int n = Math.max(1, (data.length + PHOTO_CHUNK - 1) / PHOTO_CHUNK);
                List<byte[]> frames = new ArrayList<byte[]>();
                for (int i = 0; i < n; i++) {
                    byte[] part = Arrays.copyOfRange(data, i * PHOTO_CHUNK, Math.min(data.length, (i + 1) * PHOTO_CHUNK));
                    frames.add(new Conn.Bin(1).l(id).b(full ? 1 : 0).s(n).s(i).i(data.length).raw(part).done());
                }
                c.sendBinary(frames);
                return true;
            }
            case "FUB": {
                int count = ChatServer.num(ChatServer.f(p, 2), 0);
                if (count < 1 || count > 100000) {
                    c.send("FUBR", ChatServer.f(p, 1), "1");
                    return true;
                }
                c.uploads.put(ChatServer.f(p, 1), new Upload(count, ChatServer.num(ChatServer.f(p, 5), 0)));
                c.send("FUBR", ChatServer.f(p, 1), "0");
                return true;
            }
            case "FUP": {
                Upload u = c.uploads.get(ChatServer.f(p, 1));
                int index = ChatServer.num(ChatServer.f(p, 2), -1);
                if (u != null && index >= 0 && index < u.chunks.length) {
                    u.chunks[index] = ChatServer.f(p, 3);
                }
                return true;
            }
            case "FUE": {
                Upload u = c.uploads.remove(ChatServer.f(p, 1));
                byte[] data = u == null ? null : join(u.chunks);
                if (data == null) {
                    c.send("FUER", ChatServer.f(p, 1), "1");
                    return true;
                }
                String key = (u.purpose == 1 ? "voice-" : "photo-") + ChatServer.unique();
                files.put(key, data);
                c.send("FUER", ChatServer.f(p, 1), "0", key, "local/" + key);
                return true;
            }
            case "PAIU": {
                String key = ChatServer.f(p, 2);
                int index = ChatServer.num(ChatServer.f(p, 4), -1);
                if (index < 0 || index >= Account.ALBUM_SIZE || !files.containsKey(key)) {
                    c.send("PAIUR", "0", "0", "1");
                    return true;
                }
                a.albumKeys[index] = key;
                a.albumUrls[index] = ChatServer.f(p, 3);
                c.send("PAIUR", "0", "0", "0");
                String[] line = {"PAIUT", ChatServer.fid(a), String.valueOf(index), key, a.albumUrls[index],
                    String.valueOf(System.currentTimeMillis())};
                c.send(line);
                for (String name : a.friends.keySet()) {
                    Account f = ChatServer.accounts.get(name);
                    if (f.conn != null) {
                        f.conn.send(line);
                    }
                }
                return true;
            }
            case "PAIG": {
                Account u = ChatServer.account(ChatServer.f(p, 2));
                if (u == null) {
                    c.send("PAIGR", "0", "1", ChatServer.f(p, 2));
                    return true;
                }
                List<String> line = new ArrayList<String>(Arrays.asList("PAIGR", "0", "0", u.username,
                    String.valueOf(Account.ALBUM_SIZE)));
                for (int i = 0; i < Account.ALBUM_SIZE; i++) {
                    if (u.albumKeys[i] != null) {
                        line.add(i + "\u0002" + u.albumKeys[i] + "\u0002" + u.albumUrls[i]);
                    }
                }
                c.send(line.toArray(new String[0]));
                return true;
            }
            case "PAID": {
                int index = ChatServer.num(ChatServer.f(p, 2), -1);
                boolean ok = index >= 0 && index < Account.ALBUM_SIZE;
                if (ok) {
                    a.albumKeys[index] = null;
                    a.albumUrls[index] = null;
                }
                c.send("PAIDR", "0", String.valueOf(index), ok ? "0" : "1");
                return true;
            }
            case "IG2": {
                String key = ChatServer.f(p, 2);
                byte[] image = files.get(key);
                if (image == null) {
                    c.send("IG2R", "0", key, key, "0", "0", "1");
                    return true;
                }
                byte[] data = "1".equals(ChatServer.f(p, 4)) ? thumbnail(key, image) : image;
                int[] size = imageSize(data);
                int n = Math.max(1, (data.length + BLOCK - 1) / BLOCK);
                c.send("IG2R", "0", key, key, "0", String.valueOf(data.length - 1), "0", String.valueOf(size[0]),
                    String.valueOf(size[1]), "0", String.valueOf(data.length), String.valueOf(data.length), String.valueOf(n));
                c.sendBinary(blocks(key, data));
                c.send("IG2RE", key);
                return true;
            }
            case "VD": {
                String key = ChatServer.f(p, 2);
                byte[] data = files.get(key);
                if (data == null) {
                    c.send("VDR", key, "0", "0", "1", "0");
                    return true;
                }
                List<byte[]> frames = blocks(key, data);
                c.send("VDR", key, "0", "0", "0", String.valueOf(frames.size()));
                c.sendBinary(frames);
                c.send("VDE", key);
                return true;
            }
            case "SUSF": {
                Account b = ChatServer.account(ChatServer.f(p, 3));
                int count = ChatServer.num(ChatServer.f(p, 2), 0);
                if (b == null || !a.friends.containsKey(b.username) || b.blocked.contains(a.username)
                    || count < 1 || count > 100000) {
                    c.send("I", "Share", "That could not be sent to " + ChatServer.f(p, 3) + ".");
                    return true;
                }
                Transfer t = new Transfer(a, b, p.length > 4 ? 'F' : 'I', String.valueOf(count));
                t.fileName = ChatServer.f(p, 4);
                t.chunks = new String[count];
                c.sending.put(ChatServer.f(p, 1), t);
                return true;
            }
            case "FLP": {
                Transfer t = c.sending.get(ChatServer.f(p, 1));
                int index = ChatServer.num(ChatServer.f(p, 2), -1);
                if (t == null || index < 0 || index >= t.chunks.length) {
                    return true;
                }
                if (t.chunks[index] == null) {
                    t.received++;
                }
                t.chunks[index] = ChatServer.f(p, 3);
                if (t.received == t.chunks.length) {
                    c.sending.remove(ChatServer.f(p, 1));
                    transfers.put(t.id, t);
                    if (t.kind == 'F') {
                        ChatServer.deliver(t.to, "SUE", t.id, "F", t.from.username, t.value, t.fileName);
                    } else {
                        ChatServer.deliver(t.to, "SUE", t.id, "I", t.from.username, t.value);
                    }
                }
                return true;
            }
            case "SUSC": {
                Account shared = ChatServer.account(ChatServer.f(p, 1));
                Account b = ChatServer.account(ChatServer.f(p, 2));
                if (shared != null && b != null && a.friends.containsKey(b.username) && !b.blocked.contains(a.username)) {
                    Transfer t = new Transfer(a, b, 'C', ChatServer.fid(shared));
                    transfers.put(t.id, t);
                    ChatServer.deliver(b, "SUE", t.id, "C", a.username, t.value);
                }
                return true;
            }
            case "SUA": {
                Transfer t = transfers.get(ChatServer.f(p, 1));
                if (t == null || t.to != a) {
                    return true;
                }
                transfers.remove(t.id);
                if (t.kind == 'C') {
                    Session.addFriend(a, t.value, "", "Friends", false, "RAR");
                    return true;
                }
                for (int i = 0; i < t.chunks.length; i++) {
                    c.send("FLP", t.id, String.valueOf(i), String.valueOf(t.chunks.length), t.chunks[i]);
                }
                return true;
            }
            case "SUR": {
                Transfer t = transfers.get(ChatServer.f(p, 1));
                if (t != null && t.to == a) {
                    transfers.remove(t.id);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** A new profile photo: stored under a new id; the owner gets PIUT, friends PIUT and binary 14 field 3. */
    static void setProfilePhoto(Account a, byte[] photo) {
        long id = ChatServer.unique();
        photos.put(id, photo);
        a.photoId = id;
        String date = String.valueOf(System.currentTimeMillis());
        a.conn.send("PIUT", ChatServer.fid(a), String.valueOf(id), date);
        byte[] update = new Conn.Bin(14).str(a.username).b(1).b(3).l(id).done();
        for (String name : a.friends.keySet()) {
            Account f = ChatServer.accounts.get(name);
            if (f.conn != null && f.friends.containsKey(a.username)) {
                f.conn.sendBinary(update);
                f.conn.send("PIUT", ChatServer.fid(a), String.valueOf(id), date);
            }
        }
    }

    static void dropUnfinished(Conn c) {
        c.photoChunks.clear();
        c.uploads.clear();
        c.sending.clear();
    }

    /** Length in milliseconds of an AMR voice note (20 ms a frame), 0 if the file is not AMR. */
    static long voiceDuration(String key) {
        byte[] data = files.get(key);
        byte[] magic = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        if (data == null || data.length < magic.length || !Arrays.equals(Arrays.copyOf(data, magic.length), magic)) {
            return 0;
        }
        long frames = 0;
        for (int pos = magic.length; pos < data.length; pos += AMR_FRAME[(data[pos] >> 3) & 0x0F]) {
            frames++;
        }
        return frames * 20;
    }

    /** Binary 30 blocks: str key, int index, int length, bytes. */
    private static List<byte[]> blocks(String key, byte[] data) {
        List<byte[]> frames = new ArrayList<byte[]>();
        int n = Math.max(1, (data.length + BLOCK - 1) / BLOCK);
        for (int i = 0; i < n; i++) {
            byte[] part = Arrays.copyOfRange(data, i * BLOCK, Math.min(data.length, (i + 1) * BLOCK));
            frames.add(new Conn.Bin(30).str(key).i(i).i(part.length).raw(part).done());
        }
        return frames;
    }

    /** Joins Base64 chunks and decodes them; null when a chunk is missing or the text is not Base64. */
    private static byte[] join(String[] chunks) {
        if (chunks == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String chunk : chunks) {
            if (chunk == null) {
                return null;
            }
            sb.append(chunk);
        }
        try {
            return Base64.getMimeDecoder().decode(sb.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A copy scaled to fit THUMB_SIZE (PNG), or the image itself when small or not readable. */
    private static byte[] thumbnail(String key, byte[] image) {
        byte[] done = thumbs.get(key);
        if (done != null) {
            return done;
        }
        byte[] result = image;
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src != null && (src.getWidth() > THUMB_SIZE || src.getHeight() > THUMB_SIZE)) {
                double scale = Math.min((double) THUMB_SIZE / src.getWidth(), (double) THUMB_SIZE / src.getHeight());
                int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
                int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
                BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = dst.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(dst, "png", out);
                result = out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            result = image;
        }
        thumbs.put(key, result);
        return result;
    }

    private static int[] imageSize(byte[] image) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (img != null) {
                return new int[] {img.getWidth(), img.getHeight()};
            }
        } catch (IOException | RuntimeException e) {
            // not an image the JDK reads
        }
        return new int[] {0, 0};
    }

    /** A chunked upload announced by FUB; purpose 1 voice note, 200 album photo. */
    static final class Upload {
        final String[] chunks;
        final int purpose;

        Upload(int count, int purpose) {
            this.chunks = new String[count];
            this.purpose = purpose;
        }
    }

    /** A share offered with SUE: kind I photo, F file (chunks kept as sent), C friend card. */
    static final class Transfer {
        final String id;
        final Account from;
        final Account to;
        final char kind;
        final String value;
        String fileName = "";
        String[] chunks = new String[0];
        int received;

        Transfer(Account from, Account to, char kind, String value) {
            this.id = String.valueOf(++shareCounter);
            this.from = from;
            this.to = to;
            this.kind = kind;
            this.value = value;
        }
    }
}
