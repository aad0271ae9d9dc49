package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Emoticon store, styles, Fastlane and the version check. What they offer is seeded at start through a system
 * property or the matching command-line option (ChatServer.main turns "--name value" into -Dchatserver.name):
 *   chatserver.packs     "id:name:price:description:smiley smiley ...,..."   emoticon packs (id a number, price in credits)
 *   chatserver.styles    "name:cost:rrggbb,..."                              styles (cost 0: free)
 *   chatserver.fastlane  "title|description|button|url,..."                  Fastlane entries (url http..: opened, else a room)
 *   chatserver.latest    "version|url|what's new"                            the newest client version
 * Accounts hold no credits on this server, so a pack or a style that costs answers unpaid.
 */
final class Store {
    private static final char SEP = '\u001f';
    private static final String STYLES = SEP + "stylez";

    /** Icon tile height of the client's bundled icon sheet: its title bar fits the icons. */
    private static final int ICON = 16;

    /** BJ each connection gave: version ("v1.0.0"), platform, screen WxH, small, plain and large font heights, ... */
    private static final Map<Conn, String[]> versions = new WeakHashMap<Conn, String[]>();

    private Store() {
    }

    static boolean handle(Conn c, String[] p) {
        switch (p[0]) {
            case "BJ":
                versions.put(c, p);
                return true;
            case "LVC": {
                String[] latest = split(System.getProperty("chatserver.latest", ""), "\\|", 3);
                String have = versions.containsKey(c) ? versions.get(c)[1] : "";
                if (latest != null && newer(latest[0], have.startsWith("v") ? have.substring(1) : have)) {
                    c.send("LVCRF", "0", "0", latest[0], latest[1], latest[2]);
                } else {
                    c.send("LVCRS");
                }
                return true;
            }
            case "FLSG": {
                List<String[]> entries = fastlane();
                String[] line = new String[entries.size() + 1];
                line[0] = "FLELS";
                for (int i = 0; i < entries.size(); i++) {
                    line[i + 1] = (i + 1) + "\u0002" + "1";
                }
                c.send(line);
                if (entries.isEmpty()) {
                    c.send("FLELE");
                }
                return true;
            }
            case "FLELG": {
                List<String[]> entries = fastlane();
                for (int i = 1; i < p.length; i++) {
                    int id = ChatServer.num(p[i], 0);
                    if (id >= 1 && id <= entries.size()) {
                        String[] e = entries.get(id - 1);
                        // id, shown (1), priority, version, image id, title, description, level, count (hex),
                        // action (0 open the url, 1 join the room), url, button label
                        c.send("FLE", String.valueOf(id), "1", "1", "1", "0", e[0], e[1], "ffffff", "333333",
                            e[3].startsWith("http") ? "0" : "1", e[3], e[2]);
                    }
                }
                c.send("FLELE");
                return true;
            }
            case "FLEAC":
                ChatServer.log("#" + c.id + " Fastlane entry " + ChatServer.f(p, 1) + " opened by " + c.user.username);
                return true;
            case "SL": {
                List<String[]> packs = packs();
                c.send("SL", "0", packs.isEmpty() ? "" : "1\u0002Emoticons");
                return true;
            }
            case "SLC": {
                List<String[]> packs = packs();
                String[] line = new String[packs.size() + 4];
                line[0] = "SLC";
                line[1] = "0";
                line[2] = "0";
                line[3] = packs.isEmpty() ? "There are no emoticon packs on this server." : "Emoticon Store";
                for (int i = 0; i < packs.size(); i++) {
                    String[] k = packs.get(i);
                    line[i + 4] = k[0] + "\u0002" + k[2] + "\u0002" + k[1] + "\u0002" + "View";
                }
                c.send(line);
                return true;
            }
            case "PRV": {
                String[] k = pack(ChatServer.f(p, 3));
                if (k == null) {
                    c.send("E", "Emoticon Store", "That pack is not in the store.");
                } else {
                    c.send("PRV", "0", "0", k[0], "0", k[1], k[3], k[2], "Buy", "0");
                }
                return true;
            }
            case "EGB": {
                // EGB 0: the preview of a pack (binary 27, 29 per smiley, 28 with 0); 1: a pack the user owns.
                String[] k = pack(ChatServer.f(p, 2));
                if (k == null || !"0".equals(ChatServer.f(p, 1))) {
                    return true;
                }
                String[] smileys = k[4].trim().split("\\s+");
                List<byte[]> frames = new ArrayList<byte[]>();
                frames.add(new Conn.Bin(27).i(0).i(0).i(smileys.length).done());
                for (int i = 0; i < smileys.length; i++) {
                    Color colour = Color.getHSBColor(i / (float) smileys.length, 0.6f, 0.9f);
                    frames.add(new Conn.Bin(29).i(0).i(0).i(Integer.parseInt(k[0])).i(i + 1).str(smileys[i]).i(0)
                        .raw(png(16, 16, colour.getRGB())).done());
                }
                frames.add(new Conn.Bin(28).i(0).i(Integer.parseInt(k[0])).done());
                c.sendBinary(frames);
                return true;
            }
            case "BUY": {
                String[] k = pack(ChatServer.f(p, 3));
                c.send("BUY", "0", "0", ChatServer.f(p, 3), "2", k == null ? "That pack is not in the store."
                    : "You do not have enough credits to buy the " + k[1] + " pack (" + k[2] + " credits).");
                return true;
            }
            case "GCS":
                if (!ChatServer.f(p, 1).startsWith(STYLES)) {
                    return false;
                }
                c.send("GCSB", STYLES, "0", styles().isEmpty() ? "There are no styles on this server." : "Change Style",
                    ChatServer.f(p, 1));
                for (String[] s : styles()) {
                    c.send("GCSL", "-1", s[0], "SPV", "0".equals(s[1]) ? "Free" : s[1] + " credits");
                }
                c.send("GCSE");
                return true;
            case "SPV": {
                // SPV \x01 menu path \x1f style name: the offer (SPP)
                String path = ChatServer.f(p, 1);
                String[] s = style(path.substring(path.lastIndexOf(SEP) + 1));
                if (s == null) {
                    c.send("E", "Change Style", "That style is not on this server.");
                    return true;
                }
                int rgb = Integer.parseInt(s[2], 16);
                c.send("SPP", s[0], "0", "0".equals(s[1]) ? "Free" : s[1] + " credits", styleSize(c, rgb) + " bytes",
                    "The " + s[0] + " style.", b64(png(32, 32, rgb)), s[0] + ".sty", "", String.valueOf(rgb), "");
                return true;
            }
            case "SPG": {
                String[] s = style(ChatServer.f(p, 1));
                if (s == null || !"0".equals(s[1])) {
                    c.send("SPA");
                    c.send("E", "Change Style", s == null ? "That style is not on this server."
                        : "You do not have enough credits for the " + s[0] + " style (" + s[1] + " credits).");
                    return true;
                }
                int rgb = Integer.parseInt(s[2], 16);
                byte[][] bars = bars(c, rgb);
                c.send("SPT", b64(bars[0]));
                c.send("SPC", b64(bars[1]));
                c.send("SPS", b64(palette(rgb)));
                c.send("SPO", s[0]);
                c.send("SPB", b64(bars[2]));
                c.send("SPX", spec(rgb));
                c.send("SG");
                return true;
            }
            default:
                return false;
        }
    }

    private static boolean newer(String latest, String have) {
        String[] a = latest.split("\\.");
        String[] b = have.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? ChatServer.num(a[i], 0) : 0;
            int y = i < b.length ? ChatServer.num(b[i], 0) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static String[] split(String spec, String regex, int n) {
        String[] f = spec.split(regex, n);
        return f.length == n && f[0].trim().length() > 0 ? f : null;
    }

    private static List<String[]> list(String property, String regex, int n) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String item : System.getProperty(property, "").split(",")) {
            String[] f = split(item.trim(), regex, n);
            if (f != null) {
                rows.add(f);
            }
        }
        return rows;
    }

    private static List<String[]> packs() {
        return list("chatserver.packs", ":", 5);
    }

    private static List<String[]> styles() {
        return list("chatserver.styles", ":", 3);
    }

    private static List<String[]> fastlane() {
        return list("chatserver.fastlane", "\\|", 4);
    }

    private static String[] pack(String id) {
        for (String[] k : packs()) {
            if (k[0].equals(id.trim())) {
                return k;
            }
        }
        return null;
    }

    private static String[] style(String name) {
        for (String[] s : styles()) {
            if (s[0].equals(name)) {
                return s;
            }
        }
        return null;
    }

    private static int darker(int rgb) {
        return new Color(rgb).darker().getRGB() & 0xFFFFFF;
    }

    /** The title bar, soft-key bar and the area between (SPT, SPC, SPB) in their sizes on the screen BJ gave. */
    private static byte[][] bars(Conn c, int rgb) {
        // the client draws the images as they come
        String[] bj = versions.containsKey(c) ? versions.get(c) : new String[0];
        String[] wh = ChatServer.f(bj, 3).split("x");
        int w = ChatServer.num(wh[0], 176);
        int top = 2 + Math.max(ICON, ChatServer.num(ChatServer.f(bj, 5), 14));
        int bottom = 3 + ChatServer.num(ChatServer.f(bj, 4), 12);
        return new byte[][] {png(w, top, rgb), png(w, bottom, darker(rgb)),
            png(w, ChatServer.num(ChatServer.f(wh, 1), 220) - top - bottom, darker(darker(rgb)))};
    }

    /**
     * The style's colour fields as ThemeManager.loadTheme reads them: 35 base-36 numbers, '|'-separated. The client's
     * own defaults, but the bars and fills in the style's shades and the labels on the dark area between (SPB) in the
     * style's colour: slots 2 title, 3 soft keys, 11-12 scroll bar, 14 fill, 15-16 labels, 23 menu text, 25 text.
     */
    private static String spec(int rgb) {
        int d = darker(rgb), dd = darker(d);
        int[] slots = {0, 0, dd, 0xFFFFFF, 0x969696, 0x969696, 0x333333, 0xFFFFFF, 0, 0, 0, rgb, d, 0xA0D769, dd,
            rgb, d, 0x5DA71E, 0x5AA903, 0x5AA903, 0xFFFFFF, 0, 0, rgb, 0x00FF00,
            rgb, 0xFC7E79, 0x68CC6B, 0x819DE3, 0xFC88FB, 0xBD737E, 0xDBC048, 0xB56BDB, 0xF0972B, 0x808080};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            sb.append(i > 0 ? "|" : "").append(Integer.toString(slots[i], 36));
        }
        return sb.toString();
    }

    private static int styleSize(Conn c, int rgb) {
        int size = palette(rgb).length + spec(rgb).length();
        for (byte[] bar : bars(c, rgb)) {
            size += bar.length;
        }
        return size;
    }

    /**
     * Five colours side by side, read at x = (2i+1)/10 of the width (StringUtil.extractColors): the focus fill
     * (white, under the style-coloured labels), then the lines above and below it.
     */
    private static byte[] palette(int rgb) {
        BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB);
        int[] colours = {0xFFFFFF, rgb, darker(rgb), 0x000000, darker(darker(rgb))};
        for (int i = 0; i < 5; i++) {
            for (int y = 0; y < 2; y++) {
                image.setRGB(2 * i, y, colours[i]);
                image.setRGB(2 * i + 1, y, colours[i]);
            }
        }
        return encode(image);
    }

    private static byte[] png(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
