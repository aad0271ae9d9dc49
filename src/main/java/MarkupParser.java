import java.util.Vector;

/**
 * Splits a message into what TextLine.wrapCore lays out: word-sized strings, each keeping its
 * trailing spaces, and the TextLine2 marker Characters before the strings they rule.
 * <br>
 * The title and the leader (a sender's name, followed by ": ") are drawn after boldMarkers. In the
 * body, "\u0005a.b." is an icon; a word wrapped in '*' is bold, or boxed with colors; one wrapped
 * in '/' is italic and one wrapped in '_' underlined, as TextEditor wraps words.
 */
public class MarkupParser {

    private final Vector items = new Vector();

    public MarkupParser(String title, String leader, String body, boolean colors) {
        if (title != null) {
            addName(title, " ");
        }
        if (leader != null) {
            addName(leader, ": ");
        }
        parseBody(body, colors);
    }

    public Vector toVector() {
        return items;
    }

    /**
     * A marker rules one string only, so every word of a name gets its own boldMarker.
     */
    private void addName(String name, String end) {
        int n = name.length();
        int i = 0;
        while (i < n) {
            int next = name.indexOf(' ', i);
            if (next == -1) {
                next = n;
            }
            if (next > i) {
                items.addElement(TextLine2.boldMarker);
                items.addElement(next == n ? name.substring(i) + end : name.substring(i, next + 1));
            }
            i = next + 1;
        }
    }

    private void parseBody(String body, boolean colors) {
        int n = body.length();
        int i = 0;
        while (i < n) {
            int end = TextLine2.iconCodeEnd(body, i);
            if (end != -1) {
                items.addElement(TextLine2.iconMarker);
                items.addElement(body.substring(i + 1, end));
                i = end;
                continue;
            }
            end = i;
            while (end < n && body.charAt(end) != ' ' && TextLine2.iconCodeEnd(body, end) == -1) {
                end++;
            }
            int spaces = end;
            while (spaces < n && body.charAt(spaces) == ' ') {
                spaces++;
            }
            addWord(body.substring(i, end), body.substring(end, spaces), colors);
            i = spaces;
        }
    }

    /**
     * A styled word is its marker and its inner text; what follows the closing character (only
     * punctuation may) and the spaces come after as a string of their own.
     */
    private void addWord(String word, String spaces, boolean colors) {
        Character marker = null;
        int close = -1;
        if (word.length() > 2) {
            char c = word.charAt(0);
            if (c == '*') {
                marker = colors ? TextLine2.colorMarker : TextLine2.starMarker;
            } else if (c == '/') {
                marker = TextLine2.slashMarker;
            } else if (c == '_') {
                marker = TextLine2.underscoreMarker;
            }
            close = word.lastIndexOf(c);
            for (int j = close + 1; j < word.length() && marker != null; j++) {
                if (Character.isDigit(word.charAt(j)) || Character.isLowerCase(word.charAt(j))
                        || Character.isUpperCase(word.charAt(j))) {
                    marker = null;
                }
            }
        }
        if (marker == null || close < 2) {
            if (word.length() + spaces.length() > 0) {
                items.addElement(word + spaces);
            }
            return;
        }
        items.addElement(marker);
        items.addElement(word.substring(1, close));
        String rest = word.substring(close + 1) + spaces;
        if (rest.length() > 0) {
            items.addElement(rest);
        }
    }
}
