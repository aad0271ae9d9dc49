import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/**
 * Static helpers shared by the whole client: strings and numbers, the protocol's Base64 and UTF-8
 * codecs, key codes, TextBox filling, stream closing, and the small drawing routines the list
 * items use through Painter.
 */
public final class StringUtil {

    private static final char[] BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final String ELLIPSIS = "...";

    private static final String HEX = "0123456789ABCDEF";

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
        "Oct", "Nov", "Dec"};

    /** Charge (sender colour) marker of a room message: '\u0003' digits '\u0003' at the start of the body. */
    private static final char CHARGE_MARK = '\u0003';

    /** Image tag of an incoming message: '\u0006' digits '\u0006' at the start of the text. */
    private static final char IMAGE_MARK = '\u0006';

    private StringUtil() {
    }

    // ------------------------------------------------------------------ strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /** Replaces every occurrence of from (plain text, no pattern). */
    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        int at = s.indexOf(from);
        if (at == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (at != -1) {
            sb.append(s.substring(start, at)).append(to);
            start = at + from.length();
            at = s.indexOf(from, start);
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /** Splits on every delimiter, keeping empty fields; null gives null. */
    public static String[] split(String s, char delimiter) {
        return split(s, String.valueOf(delimiter));
    }

    /** Splits on every occurrence of delimiter, keeping empty fields; null gives null. */
    public static String[] split(String s, String delimiter) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int at = s.indexOf(delimiter);
        while (at != -1) {
            parts.addElement(s.substring(start, at));
            start = at + delimiter.length();
            at = s.indexOf(delimiter, start);
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Splits on any of the delimiter chars, skipping empty tokens; returnDelimiters adds them as tokens. */
    public static String[] tokenize(String s, String delimiters, boolean returnDelimiters) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (delimiters.indexOf(s.charAt(i)) != -1) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                if (returnDelimiters) {
                    parts.addElement(s.substring(i, i + 1));
                }
                start = i + 1;
            }
        }
        if (start < s.length()) {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Joins the elements' text with the separator. */
    public static String join(Vector list, char separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.elementAt(i));
        }
        return sb.toString();
    }

    /** Puts a0 in place of every "{0}". */
    public static String format(String pattern, String a0) {
        return replace(pattern, "{0}", a0);
    }

    /** Puts a0 and a1 in place of "{0}" and "{1}". */
    public static String format(String pattern, String a0, String a1) {
        return replace(format(pattern, a0), "{1}", a1);
    }

    public static String ensureSuffix(String s, String suffix) {
        if (s == null || s.endsWith(suffix)) {
            return s;
        }
        return s + suffix;
    }

    public static String removeSuffix(String s, String suffix) {
        if (s != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    public static String removePrefix(String s, String prefix) {
        if (s != null && s.startsWith(prefix)) {
            return s.substring(prefix.length());
        }
        return s;
    }

    /** Puts the style marker before and after the last word: "hi there" gives "hi *there*". */
    public static String wrapLastWord(String text, char marker) {
        int start = text.lastIndexOf(' ') + 1;
        return text.substring(0, start) + marker + text.substring(start) + marker;
    }

    /** A string of mask chars as long as text. */
    public static String maskText(String text, char mask) {
        if (text == null) {
            return "";
        }
        char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = mask;
        }
        return new String(chars);
    }

    /** Keeps the digits only. */
    public static String cleanInput(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Keeps the chars a username may hold (isWordChar). */
    public static String sanitizeText(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (isWordChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String toUpperCaseText(String s) {
        return sanitizeText(s).toUpperCase();
    }

    /** Trims and collapses inner runs of white space to one space. */
    public static String normalize(String s) {
        StringBuffer sb = new StringBuffer();
        boolean space = false;
        String t = s.trim();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c <= ' ') {
                space = true;
            } else {
                if (space) {
                    sb.append(' ');
                    space = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Null-safe text: null gives "". */
    public static String toText(String s) {
        return s == null ? "" : s;
    }

    /** PersistentCache pads every stored string with one space: true when there is no pad to strip. */
    public static boolean isTerminated(String text) {
        return text.length() == 0 || text.charAt(text.length() - 1) != ' ';
    }

    /** The user name part of a full id "name@domain". */
    public static String extractUsername(String fullId) {
        int at = fullId.indexOf('@');
        return at == -1 ? fullId : fullId.substring(0, at);
    }

    /** The sender part of a room system line, shown as sent. */
    public static String formatSender(String sender) {
        return sender;
    }

    /** Message text without markup: icon codes "\u0005a.b." and the '*' and '_' style markers. */
    public static String toPlainText(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u0005') {
                int end = codeEnd(text, i);
                if (end != -1) {
                    i = end;
                    continue;
                }
            }
            if (c != '*' && c != '_') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Index of the final '.' of an icon code "\u0005digits.digits." starting at start, or -1. */
    private static int codeEnd(String text, int start) {
        int dots = 0;
        int digits = 0;
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.') {
                if (digits == 0) {
                    return -1;
                }
                digits = 0;
                if (++dots == 2) {
                    return i;
                }
            } else if (c >= '0' && c <= '9') {
                digits++;
            } else {
                return -1;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ chars and keys

    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isWordChar(char c) {
        return isLetter(c) || (c >= '0' && c <= '9');
    }

    public static boolean isSentenceEnd(char c) {
        return c == '.' || c == '!' || c == '?';
    }

    /** True for an icon code "\u0005digits.digits." held in cc. */
    public static boolean isEmbeddedCode(char[] cc) {
        return cc != null && cc.length > 0 && cc[0] == '\u0005' && codeEnd(new String(cc), 0) == cc.length - 1;
    }

    /** A key that types a character: MIDP gives positive codes for those, negative for soft and arrow keys. */
    public static boolean isTextKey(int keyCode) {
        return keyCode > 0;
    }

    /** One of the keypad digits KEY_NUM0..KEY_NUM9. */
    public static boolean isNumberKey(int keyCode) {
        return keyCode >= '0' && keyCode <= '9';
    }

    // ------------------------------------------------------------------ numbers and flags

    /** Integer value, 0 when null or not a number. */
    public static int toInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String s, long defaultValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The integers in s, any non-digit separating them: "240x320" gives {240, 320}. */
    public static int[] toIntArray(String s) {
        Vector values = new Vector();
        int start = -1;
        for (int i = 0; i <= s.length(); i++) {
            boolean digit = i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9';
            if (digit && start == -1) {
                start = i;
            } else if (!digit && start != -1) {
                values.addElement(s.substring(start, i));
                start = -1;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }

    /** "1" is true; booleanToString writes it. */
    public static boolean toBoolean(String s) {
        return "1".equals(s);
    }

    public static String booleanToString(boolean b) {
        return b ? "1" : "0";
    }

    public static String toYesNo(boolean b) {
        return b ? "Yes" : "No";
    }

    /** Inverse of toYesNo. */
    public static boolean parseChoice(String s) {
        return "Yes".equals(s);
    }

    public static String padTwoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    public static String formatCount(int n) {
        return String.valueOf(n);
    }

    public static String toDisplayString(int n) {
        return String.valueOf(n);
    }

    /** "m:ss" of a duration in milliseconds. */
    public static String formatDuration(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return (seconds / 60) + ":" + padTwoDigits(seconds % 60);
    }

    /** Label of time t: its time of day when on the same day as ref, else date and time. */
    public static String formatTimeGap(long ref, long t) {
        Calendar now = calendar(ref);
        Calendar at = calendar(t);
        String time = padTwoDigits(at.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(at.get(Calendar.MINUTE));
        if (sameDay(now, at)) {
            return time;
        }
        return at.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[at.get(Calendar.MONTH)] + " " + time;
    }

    /** Chat list time: "HH:MM" today, else a short date "d Mon". */
    public static String formatTime(long t) {
        Calendar at = calendar(t);
        if (sameDay(calendar(System.currentTimeMillis()), at)) {
            return padTwoDigits(at.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(at.get(Calendar.MINUTE));
        }
        return at.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[at.get(Calendar.MONTH)];
    }

    /** How long ago then was, seen from now: "5 mins ago", "2 hours ago", ... or a date. */
    public static String formatElapsed(long now, long then) {
        long minutes = (now - then) / 60000;
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " min ago" : " mins ago");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24;
        if (days < 7) {
            return days + (days == 1 ? " day ago" : " days ago");
        }
        Calendar at = calendar(then);
        return "on " + at.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[at.get(Calendar.MONTH)] + " " + at.get(Calendar.YEAR);
    }

    private static Calendar calendar(long t) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(t));
        return c;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
            && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    /** p percent of v. */
    public static int percentOf(int v, int p) {
        return v * p / 100;
    }

    /** Pixel sizes are laid out for a 240 px wide screen; wider screens scale them in whole steps. */
    public static int scaleSize(int n) {
        return n * Math.max(1, DisplayBase2.screenWidth / 240);
    }

    public static int clampZero(int n) {
        return Math.max(0, n);
    }

    /** a + b held within one colour channel 0..255. */
    public static int addClamped(int a, int b) {
        return Math.min(255, Math.max(0, a + b));
    }

    /** out = {r, g, b} of 0xRRGGBB. */
    public static void toRgb(int color, int[] out) {
        out[0] = (color >> 16) & 0xFF;
        out[1] = (color >> 8) & 0xFF;
        out[2] = color & 0xFF;
    }

    /** out = {hue 0..35999 (hundredths of a degree), saturation 0..255, value 0..255}. */
    public static void rgbToHsv(int rgb, boolean unused, int[] out) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int delta = max - min;
        int h = 0;
        if (delta != 0) {
            if (max == r) {
                h = 6000 * (g - b) / delta;
            } else if (max == g) {
                h = 12000 + 6000 * (b - r) / delta;
            } else {
                h = 24000 + 6000 * (r - g) / delta;
            }
            if (h < 0) {
                h += 36000;
            }
        }
        out[0] = h;
        out[1] = max == 0 ? 0 : delta * 255 / max;
        out[2] = max;
    }

    /** out = {r, g, b} of a colour in rgbToHsv's scales. */
    public static void hsvToRgb(int h, int s, int v, int[] out) {
        if (s == 0) {
            out[0] = v;
            out[1] = v;
            out[2] = v;
            return;
        }
        h = h % 36000;
        int region = h / 6000;
        int rem = (h - region * 6000) * 255 / 6000;
        int p = v * (255 - s) / 255;
        int q = v * (255 - s * rem / 255) / 255;
        int t = v * (255 - s * (255 - rem) / 255) / 255;
        switch (region) {
            case 0: out[0] = v; out[1] = t; out[2] = p; break;
            case 1: out[0] = q; out[1] = v; out[2] = p; break;
            case 2: out[0] = p; out[1] = v; out[2] = t; break;
            case 3: out[0] = p; out[1] = q; out[2] = v; break;
            case 4: out[0] = t; out[1] = p; out[2] = v; break;
            default: out[0] = v; out[1] = p; out[2] = q; break;
        }
    }

    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(int[] values, int value) {
        return indexOf(values, value) != -1;
    }

    public static boolean contains(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Puts every key and value of src into dst. */
    public static void copyTable(Hashtable src, Hashtable dst) {
        for (Enumeration keys = src.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            dst.put(key, src.get(key));
        }
    }

    /** Sorts in place by Sortable.compareTo (stable insertion sort). */
    public static void sort(Vector v) {
        for (int i = 1; i < v.size(); i++) {
            Object item = v.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Sortable) v.elementAt(j)).compareTo(item) > 0) {
                v.setElementAt(v.elementAt(j), j + 1);
                j--;
            }
            v.setElementAt(item, j + 1);
        }
    }

    // ------------------------------------------------------------------ app codes

    /** Online / Away / Offline label of a presence code. */
    public static String getStatusLabel(char status) {
        switch (status) {
            case 'A':
            case 'I':
                return "Online";
            case 'B':
                return "Away";
            case 'R':
                return "Offline with notifications";
            default:
                return "Offline";
        }
    }

    /** Star icons are drawIcon ids 2000 + level for the 18 star levels; -1 for none. */
    public static int getStarIconId(int level) {
        return level >= 0 && level < StatusTexts.starLevelNames.length ? 2000 + level : -1;
    }

    /** Server contact flags, kept as sent. */
    public static short toContactFlags(short flags) {
        return flags;
    }

    /** The flags word picks an icon id; 0 means none. */
    public static int getFlagsIcon(short flags) {
        return flags == 0 ? -1 : flags;
    }

    /** getY() values already are drawIcon ids (-1 none). */
    public static int iconIdOf(int id) {
        return id < -1 ? -1 : id;
    }

    /** Server file type code as the FileItem icon id. */
    public static int mapFileType(int type) {
        return type < -1 ? -1 : type;
    }

    /** Server node type as the PathMenu confirm type. */
    public static int toConfirmType(int type) {
        return type;
    }

    /** The command text a menu entry sends, as the server gave it. */
    public static String parseFlag(String s) {
        return s;
    }

    public static boolean hasCharge(String body) {
        return body.length() > 1 && body.charAt(0) == CHARGE_MARK && body.indexOf(CHARGE_MARK, 1) != -1;
    }

    public static int parseCharge(String body) {
        return parseInt(body.substring(1, body.indexOf(CHARGE_MARK, 1)), 0);
    }

    public static String stripCharge(String body) {
        return body.substring(body.indexOf(CHARGE_MARK, 1) + 1);
    }

    public static boolean hasImageTag(String text) {
        return text != null && text.length() > 1 && text.charAt(0) == IMAGE_MARK && text.indexOf(IMAGE_MARK, 1) != -1;
    }

    public static int getImageIndex(String text) {
        return parseInt(text.substring(1, text.indexOf(IMAGE_MARK, 1)), 0);
    }

    public static String stripImageTag(String text) {
        return text.substring(text.indexOf(IMAGE_MARK, 1) + 1);
    }

    /**
     * Normalises a phone number: digits only, a leading 0 or '+' replaced by the country code. Text that is
     * not a phone number (a username) is returned trimmed.
     */
    public static String normalizePhone(String number, String countryCode) {
        String digits = cleanInput(number);
        for (int i = 0; i < number.trim().length(); i++) {
            if ("0123456789+ -()".indexOf(number.trim().charAt(i)) < 0) {
                return number.trim();
            }
        }
        String code = cleanInput(countryCode);
        if (number.trim().startsWith("+") || number.trim().startsWith("00")) {
            return number.trim().startsWith("00") ? digits.substring(2) : digits;
        }
        if (digits.startsWith("0") && code.length() > 0) {
            return code + digits.substring(1);
        }
        return digits;
    }

    // ------------------------------------------------------------------ codecs

    /** UTF-8 text of bytes. */
    public static String bytesToString(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /** UTF-8 bytes of text. */
    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** A JAD setting ("ip", "u", "p"), used as written in the descriptor. */
    public static String decodeString(String s) {
        return s;
    }

    /** Base64 of bytes (protocol: files and photos sent in text chunks). */
    public static char[] toChars(byte[] data) {
        char[] out = new char[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            out[o++] = BASE64[b0 >> 2];
            out[o++] = BASE64[((b0 & 3) << 4) | (b1 >> 4)];
            out[o++] = i + 1 < data.length ? BASE64[((b1 & 15) << 2) | (b2 >> 6)] : '=';
            out[o++] = i + 2 < data.length ? BASE64[b2 & 63] : '=';
        }
        return out;
    }

    /** Bytes of Base64 text (protocol: images and files inside text lines); white space is skipped. */
    public static byte[] decode(String s) {
        byte[] out = new byte[s.length() * 3 / 4 + 3];
        int o = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+' || c == '-') {
                v = 62;
            } else if (c == '/' || c == '_') {
                v = 63;
            } else if (c == '=') {
                break;
            } else if (c <= ' ') {
                continue;
            } else {
                throw new IllegalArgumentException("Bad Base64 char " + c);
            }
            bits = (bits << 6) | v;
            if (++count == 4) {
                out[o++] = (byte) (bits >> 16);
                out[o++] = (byte) (bits >> 8);
                out[o++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        if (count == 2) {
            out[o++] = (byte) (bits >> 4);
        } else if (count == 3) {
            out[o++] = (byte) (bits >> 10);
            out[o++] = (byte) (bits >> 2);
        } else if (count == 1) {
            throw new IllegalArgumentException("Truncated Base64");
        }
        byte[] result = new byte[o];
        System.arraycopy(out, 0, result, 0, o);
        return result;
    }

    /** Bytes of Base64 held as ASCII bytes. */
    public static byte[] decodeBytes(byte[] b) {
        return decode(bytesToString(b));
    }

    /** Stored password form: UTF-8 bytes, each XOR'd with a running key, as hex. Inverse: decrypt. */
    public static String encrypt(String s) {
        if (s == null) {
            return null;
        }
        byte[] b = toBytes(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int v = (b[i] ^ (0x5A + 7 * i)) & 0xFF;
            sb.append(HEX.charAt(v >> 4)).append(HEX.charAt(v & 15));
        }
        return sb.toString();
    }

    public static String decrypt(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) {
                int v = Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
                b[i] = (byte) (v ^ (0x5A + 7 * i));
            }
            return bytesToString(b);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** URL query value: unreserved chars kept, the rest as %XX of its UTF-8 bytes. */
    public static String encodeUrl(String s) throws UnsupportedEncodingException {
        byte[] b = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Label of a file connection name: %XX escapes undone (UTF-8); bad escapes are kept as they are. */
    public static String toDisplayName(String s) {
        if (s == null || s.indexOf('%') == -1) {
            return s;
        }
        byte[] out = new byte[s.length() * 3];
        int o = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1
                && Character.digit(s.charAt(i + 2), 16) != -1) {
                out[o++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                byte[] b = toBytes(String.valueOf(c));
                System.arraycopy(b, 0, out, o, b.length);
                o += b.length;
            }
        }
        byte[] result = new byte[o];
        System.arraycopy(out, 0, result, 0, o);
        return bytesToString(result);
    }

    // ------------------------------------------------------------------ platform

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable t) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Throwable t) {
        }
    }

    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable t) {
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Puts text in the box, cut to its maximum size; text the box refuses leaves it empty. */
    public static void setContent(TextBox box, String text) {
        if (text == null) {
            text = "";
        }
        if (text.length() > box.getMaxSize()) {
            text = text.substring(0, box.getMaxSize());
        }
        try {
            box.setString(text);
        } catch (IllegalArgumentException e) {
            box.setString("");
        }
    }

    /** Adds every Command of the Vector to the box. */
    public static void setBoxCommands(TextBox box, Vector commands) {
        for (int i = 0; i < commands.size(); i++) {
            box.addCommand((Command) commands.elementAt(i));
        }
    }

    /** Image of the bytes, or null when there are none or they do not decode. */
    public static PixelImage decodeImageOrNull(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return AppServices.decodeImage(data);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The image at the bar size; the flag tells the bottom bar (true) from the title bar (false). */
    public static PixelImage scaleImage(PixelImage image, int width, int height, boolean bottomBar) {
        if (image.getWidth() == width && image.getHeight() == height) {
            return image;
        }
        return AppServices.scaleImage(image, width, height);
    }

    /** The five palette colours: the swatches spread evenly along the image's middle row. */
    public static int[] extractColors(PixelImage image) {
        int[] colors = new int[5];
        int[] pixel = new int[1];
        for (int i = 0; i < colors.length; i++) {
            int x = (2 * i + 1) * image.getWidth() / 10;
            image.getRGB(pixel, 0, 1, x, image.getHeight() / 2, 1, 1);
            colors[i] = pixel[0] & 0xFFFFFF;
        }
        return colors;
    }

    // ------------------------------------------------------------------ layout

    /** Word-wraps text to lines no wider than width; "\n" breaks a line, over-long words break anywhere. */
    public static String[] wrapLines(String text, Font2 font, int width) {
        return wrapLines(text, font, 0, 0, width);
    }

    /** Lines starting at margin within maxWidth. */
    public static String[] wrapLines(String text, Font2 font, int margin, int maxWidth) {
        return wrapLines(text, font, margin, margin, maxWidth);
    }

    /** The first line starts at firstIndent, the others at indent, all ending by maxWidth. */
    public static String[] wrapLines(String text, Font2 font, int firstIndent, int indent, int maxWidth) {
        Vector lines = new Vector();
        if (text == null) {
            return new String[0];
        }
        int width = maxWidth - firstIndent;
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            String para = text.substring(start, newline == -1 ? text.length() : newline);
            int pos = 0;
            do {
                int end = fitWords(para, pos, font, width);
                lines.addElement(para.substring(pos, end).trim());
                width = maxWidth - indent;
                pos = end;
                while (pos < para.length() && para.charAt(pos) == ' ') {
                    pos++;
                }
            } while (pos < para.length());
            if (newline == -1) {
                break;
            }
            start = newline + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** End of the longest run of text from pos that fits width, broken after a word where possible; at least one char. */
    private static int fitWords(String text, int pos, Font2 font, int width) {
        if (font.substringWidth(text, pos, text.length() - pos) <= width) {
            return text.length();
        }
        int end = pos + 1;
        while (end < text.length() && font.substringWidth(text, pos, end + 1 - pos) <= width) {
            end++;
        }
        int space = text.lastIndexOf(' ', end);
        if (space > pos && end < text.length()) {
            return space;
        }
        return end;
    }

    /** The part of s that fits width, cut with "..." when too long. */
    private static String fitText(String s, Font2 font, int width) {
        if (font.stringWidth(s) <= width) {
            return s;
        }
        int room = width - font.stringWidth(ELLIPSIS);
        int n = s.length();
        while (n > 0 && font.substringWidth(s, 0, n) > room) {
            n--;
        }
        return n == 0 ? "" : s.substring(0, n) + ELLIPSIS;
    }

    /** Icon codes are drawn as icons: the width they add over their text, summed over str. */
    public static int getIconWidthOffset(Font2 font, String str) {
        int diff = 0;
        for (int i = str.indexOf('\u0005'); i != -1; i = str.indexOf('\u0005', i + 1)) {
            int end = codeEnd(str, i);
            if (end != -1) {
                diff += 1 + ThemeManager.getBannerSpan() + 1 - font.substringWidth(str, i, end + 1 - i);
            }
        }
        return diff;
    }

    // ------------------------------------------------------------------ drawing

    /** Outline of a rounded rectangle with corner radius r. */
    public static void drawRoundRect(Painter p, int x, int y, int w, int h, int r) {
        p.drawRoundRect(x, y, w, h, 2 * r, 2 * r);
    }

    /** Filled rounded rectangle with corner radius r. */
    public static void fillRoundRect(Painter p, int x, int y, int w, int h, int r) {
        p.fillRoundRect(x, y, w, h, 2 * r, 2 * r);
    }

    /**
     * Draws s in font between x and maxX, cut with "..." when it does not fit; an HCENTER anchor
     * centres it in that span. Returns the x where the drawn text ends.
     */
    public static int drawClipped(Painter p, String s, int x, int y, int maxX, Font2 font, int anchor) {
        if (s == null) {
            return x;
        }
        p.setFont(font);
        String text = fitText(s, font, maxX - x);
        int w = font.stringWidth(text);
        if ((anchor & 1) != 0) {
            x += (maxX - x - w) / 2;
            anchor = (anchor & ~1) | 4;
        }
        p.drawString(text, x, y, anchor);
        return x + w;
    }

    /** Draws the lines one under the other in the painter's font, gap pixels apart; returns the y below the last. */
    public static int drawLines(Painter p, String[] lines, int x, int y, int gap, int anchor) {
        int height = p.getFont().getHeight();
        for (int i = 0; i < lines.length; i++) {
            p.drawString(lines[i], x, y, anchor);
            y += height + gap;
        }
        return y;
    }

    /** Paints laid-out lines one under the other from (x, y); returns the y below the last. */
    public static int drawLabelLines(Painter p, TextLine[] lines, int x, int y, int width, boolean selected) {
        for (int i = 0; i < lines.length; i++) {
            p.translate(x, y);
            lines[i].paint(p, width, lines[i].getHeight(), selected);
            p.translate(-x, -y);
            y += lines[i].getHeight();
        }
        return y;
    }

    /** Paints one laid-out line at (x, lineY), clipped to its row from clipTop and to maxX. */
    public static void drawTextLine(Painter p, TextLine line, int x, int clipTop, int lineY, int maxX) {
        int cx = p.getClipX();
        int cy = p.getClipY();
        int cw = p.getClipWidth();
        int ch = p.getClipHeight();
        p.clipRect(x, clipTop, maxX - x, line.getHeight());
        p.translate(x, lineY);
        line.paint(p, maxX - x, line.getHeight(), false);
        p.translate(-x, -lineY);
        p.setClip(cx, cy, cw, ch);
    }

    /**
     * An input box: filled with bg, framed with border (a double frame when focused, the disabled
     * colour when not enabled), and text, if any, inside it.
     */
    public static void drawField(Painter p, boolean focused, boolean enabled, int bg, int border, int x, int y, int w,
                                 int h, Font2 font, String text) {
        p.setColor(bg);
        p.fillRect(x, y, w, h);
        p.setColor(enabled ? border : ThemeManager.getDisabledColor());
        p.drawRect(x, y, w - 1, h - 1);
        if (focused) {
            p.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        if (text != null) {
            p.setColor(enabled ? ThemeManager.getTextColor() : ThemeManager.getDisabledColor());
            drawClipped(p, text, x + 3, y + ((h - font.getHeight()) >> 1), x + w - 3, font, 20);
        }
    }

    /** A speech bubble: rounded box filled with fill and edged with edge, corner the arc size. */
    public static void drawBubble(Painter p, int x, int y, int w, int h, int corner, int fill, int edge) {
        p.setColor(fill);
        p.fillRoundRect(x, y, w, h, corner, corner);
        p.setColor(edge);
        p.drawRoundRect(x, y, w - 1, h - 1, corner, corner);
    }

    /** A progress bar: frame, then value of max filled; showText adds the percentage in font. */
    public static void drawProgressBar(Painter p, int x, int y, int w, int h, int value, int max, boolean focused) {
        drawProgressBar(p, x, y, w, h, value, max, focused, false, null);
    }

    public static void drawProgressBar(Painter p, int x, int y, int w, int h, int value, int max, boolean focused,
                                       boolean showText, Font2 font) {
        int done = max <= 0 ? 0 : Math.min(max, Math.max(0, value));
        int fill = max <= 0 ? 0 : (int) ((long) (w - 2) * done / max);
        p.setColor(ThemeManager.getBorderColor());
        p.drawRect(x, y, w - 1, h - 1);
        p.setColor(focused ? ThemeManager.getFocusColor() : ThemeManager.getDisabledColor());
        p.fillRect(x + 1, y + 1, fill, h - 2);
        if (showText) {
            p.setFont(font);
            p.setColor(ThemeManager.getTextColor());
            p.drawString((max <= 0 ? 0 : done * 100 / max) + "%", x + (w >> 1), y + ((h - font.getHeight()) >> 1), 17);
        }
    }

    /** Fills the rectangle with a vertical ramp from top to bottom colour. */
    public static void fillGradientRect(Painter p, int x, int y, int w, int h, int top, int bottom) {
        int[] a = new int[3];
        int[] b = new int[3];
        toRgb(top, a);
        toRgb(bottom, b);
        for (int i = 0; i < h; i++) {
            int d = Math.max(1, h - 1);
            p.setColor(a[0] + (b[0] - a[0]) * i / d, a[1] + (b[1] - a[1]) * i / d, a[2] + (b[2] - a[2]) * i / d);
            p.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** Filled down-pointing triangle, size wide and size/2 high, top left at (x, y). */
    public static void drawArrow(Painter p, int x, int y, int size) {
        for (int i = 0; i <= size >> 1; i++) {
            p.drawLine(x + i, y + i, x + size - 1 - i, y + i);
        }
    }

    /** Filled left-pointing triangle, its tip at (x, centerY), size high. */
    public static void drawLeftIndicator(Painter p, int x, int centerY, int size) {
        for (int i = 0; i <= size >> 1; i++) {
            p.drawLine(x + i, centerY - i, x + i, centerY + i);
        }
    }

    /** Filled right-pointing triangle, its tip at (x + size/2, centerY), size high. */
    public static void drawRightIndicator(Painter p, int x, int centerY, int size) {
        int tip = x + (size >> 1);
        for (int i = 0; i <= size >> 1; i++) {
            p.drawLine(tip - i, centerY - i, tip - i, centerY + i);
        }
    }

    /** Draws the image repeated side by side from x across width. */
    public static void drawImageScaled(Painter p, PixelImage image, int x, int y, int width, int anchor) {
        if ((anchor & (1 | 4 | 8)) == 0) {
            anchor |= 4;
        }
        int step = Math.max(1, image.getWidth());
        for (int i = 0; i < width; i += step) {
            p.drawImage(image, x + i, y, anchor);
        }
    }
}
