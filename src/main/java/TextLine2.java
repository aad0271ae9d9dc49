import java.util.Vector;

/**
 * One laid-out line of text as a list item: its font, the strings and marker Characters it draws,
 * and the vertical offset of its content. TextLine lays out message text; wrapText lays out the
 * plain editor text of MultiTapTextField.
 */
public abstract class TextLine2 extends ListItem {

    /**
     * Markers are compared by identity. An icon marker is always followed by its code string
     * ("a.b."); the style markers rule only the string right after them.
     */
    public static final Character iconMarker = new Character('\u0005');
    public static final Character boldMarker = new Character('\u0001');
    public static final Character colorMarker = new Character('\u0002');
    public static final Character starMarker = new Character('*');
    public static final Character slashMarker = new Character('/');
    public static final Character underscoreMarker = new Character('_');

    protected Font2 font;
    protected Vector markers = new Vector();
    /**
     * Vertical offset of the line's content from its top.
     */
    protected int baseline;

    protected TextLine2(Font2 font) {
        this.font = font;
    }

    public void addItem(Object item) {
        markers.addElement(item);
    }

    public int getBaseline() {
        return baseline;
    }

    /**
     * Lines get their height when laid out; one left without it is one font line high.
     */
    protected int computeHeight() {
        return font.getHeight();
    }

    /**
     * The characters this line stands for: its strings, with each icon code behind its '\u0005'.
     */
    public String getPlainText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < markers.size(); i++) {
            Object item = markers.elementAt(i);
            if (item instanceof String) {
                sb.append((String) item);
            } else if (item == iconMarker) {
                sb.append(iconMarker.charValue());
            }
        }
        return sb.toString();
    }

    public boolean hasIcon() {
        return markers.contains(iconMarker);
    }

    /**
     * Draws the strings and icons of this line with its top left corner at x, y, in the painter's
     * current colour.
     */
    public void drawItems(Painter painter, int x, int y) {
        int textY = y + (getHeight() - font.getHeight() >> 1);
        for (int i = 0; i < markers.size(); i++) {
            Object item = markers.elementAt(i);
            if (item == iconMarker) {
                drawIcon(painter, (String) markers.elementAt(++i), x + 1, y + baseline);
                x += 1 + ThemeManager.getBannerSpan() + 1;
            } else if (item instanceof String) {
                painter.drawString((String) item, x, textY, 20);
                x += font.stringWidth((String) item);
            }
        }
    }

    /**
     * Draws the icon of a code "a.b.": table 0 is a theme banner, any other a cached table entry,
     * emoticon or image, as TextLine.paint does.
     */
    private static void drawIcon(Painter painter, String code, int x, int y) {
        int dot = code.indexOf('.');
        int end = code.indexOf('.', dot + 1);
        String table = code.substring(0, dot);
        String entry = end == -1 ? code.substring(dot + 1) : code.substring(dot + 1, end);
        if (Integer.parseInt(table) == 0) {
            ThemeManager.drawBanner(painter, Integer.parseInt(entry), x, y, 20);
            return;
        }
        PhotoItem photo = TableCache.getInstance().getEntry(table, entry);
        if (photo != null) {
            photo.paint(painter, x, y, false);
            return;
        }
        PixelImage img = EmoticonCache.getInstance().getImage(code);
        if (img == null) {
            new ImageItem(code).paint(painter, x, y, false);
        } else {
            painter.drawImage(img, x, y, 20);
        }
    }

    /**
     * Returns the end of the icon code "\u0005digits.digits." starting at i, or -1 when there is
     * none there.
     */
    static int iconCodeEnd(String s, int i) {
        if (s.charAt(i) != '\u0005') {
            return -1;
        }
        int dots = 0;
        int digits = 0;
        for (int j = i + 1; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '.') {
                if (digits == 0) {
                    return -1;
                }
                if (++dots == 2) {
                    return j + 1;
                }
                digits = 0;
            } else if (c >= '0' && c <= '9') {
                digits++;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Wraps editor text into lines no wider than width, keeping every character (spaces and icon
     * codes included), so the lengths of the lines' plain texts add up to the text's length. Words
     * keep their trailing spaces; a word wider than a line is broken between characters. Always
     * returns at least one line.
     */
    public static TextLine2[] wrapText(Font2 font, String s, int width) {
        Vector lines = new Vector();
        TextLine2 line = new TextLine(font, width, 0, false, false);
        int used = 0;
        int n = s.length();
        int i = 0;
        while (i < n) {
            int end = iconCodeEnd(s, i);
            boolean icon = end != -1;
            int fit;
            int w;
            if (icon) {
                fit = w = 1 + ThemeManager.getBannerSpan() + 1;
            } else {
                end = i;
                while (end < n && s.charAt(end) != ' ' && iconCodeEnd(s, end) == -1) {
                    end++;
                }
                // Trailing spaces may hang past the edge.
                fit = font.stringWidth(s.substring(i, end));
                while (end < n && s.charAt(end) == ' ') {
                    end++;
                }
                w = font.stringWidth(s.substring(i, end));
            }
            if (used + fit > width && !line.markers.isEmpty()) {
                finishLine(lines, line, used);
                line = new TextLine(font, width, 0, false, false);
                used = 0;
            }
            if (!icon && fit > width) {
                int cut = i + 1;
                while (cut < end && font.stringWidth(s.substring(i, cut + 1)) <= width) {
                    cut++;
                }
                end = cut;
                w = font.stringWidth(s.substring(i, end));
            }
            if (icon) {
                line.addItem(iconMarker);
                line.addItem(s.substring(i + 1, end));
            } else {
                line.addItem(s.substring(i, end));
            }
            used += w;
            i = end;
        }
        finishLine(lines, line, used);
        TextLine2[] result = new TextLine2[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void finishLine(Vector lines, TextLine2 line, int used) {
        int height = line.font.getHeight();
        if (line.hasIcon()) {
            height = Math.max(height, ThemeManager.getBannerHeight());
        }
        line.setWidth(used);
        line.itemHeight = height;
        line.baseline = height - ThemeManager.getBannerHeight() >> 1;
        line.markers.trimToSize();
        lines.addElement(line);
    }
}
