/*
 * Picks and caches a camera snapshot encoding from the system property "video.snapshot.encodings".
 * Space-separated entries that mention jpg or jpeg are kept. Among those, the one with the
 * smallest "width=" value wins, otherwise the first kept entry. A non-null choice is cached for
 * all later calls, while a null result is computed again on the next call.
 */
import java.util.Vector;

public class SnapshotEncodings {

    private static String preferredSnapshotEncoding = null;

    public static String preferredEncoding() {
        if (preferredSnapshotEncoding != null) {
            return preferredSnapshotEncoding;
        }
        String supported = System.getProperty("video.snapshot.encodings");
        Vector options = filterJpegEncodings(StringUtil.split(supported, ' '));
        preferredSnapshotEncoding = pickSmallestWidthEncoding(options);
        // Used when no kept entry carries a width, or when parsing a width failed.
        if (preferredSnapshotEncoding == null && options != null && options.size() > 0) {
            preferredSnapshotEncoding = (String) options.elementAt(0);
        }
        return preferredSnapshotEncoding;
    }

    /**
     * For "encoding=jpeg&width=640" and "encoding=jpeg&width=160", the second is returned in its
     * original case. A number that fails to parse in any entry makes the whole result null.
     */
    private static String pickSmallestWidthEncoding(Vector encodings) {
        if (encodings == null || encodings.size() == 0) {
            return null;
        }
        int bestWidth = Integer.MAX_VALUE;
        String result = null;
        try {
            for (int i = 0; i < encodings.size(); ++i) {
                String text = ((String) encodings.elementAt(i)).toLowerCase().trim();
                String[] parts = StringUtil.split(text, "&");
                for (int j = 0; j < parts.length; ++j) {
                    String field = parts[j];
                    if (field.startsWith("width=")) {
                        String number = field.substring("width=".length());
                        int width = Integer.parseInt(number);
                        // A strict comparison keeps the first of several entries with equal width.
                        if (width < bestWidth) {
                            bestWidth = width;
                            result = (String) encodings.elementAt(i);
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Vector filterJpegEncodings(String[] encodings) {
        if (encodings == null) {
            return null;
        }
        Vector result = new Vector();
        for (int i = 0; i < encodings.length; ++i) {
            String encoding = encodings[i].toLowerCase().trim();
            // Matching is case-insensitive, but the entry is stored as written.
            if (encoding.indexOf("jpg") != -1 || encoding.indexOf("jpeg") != -1) {
                result.addElement(encodings[i]);
            }
        }
        return result;
    }
}
