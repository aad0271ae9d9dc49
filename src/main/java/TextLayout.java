/**
 * Bubble geometry and colors shared by every line of a layout.
 */
class TextLayout {

    /**
     * Lines of one wrapped message in display order; most methods here read the first and last
     * entries, and an empty array makes them throw.
     */
    private TextLine[] lines;
    private boolean showsIcon;
    private int width;
    private int height;
    private int left;
    private int edgeColor;
    private int fillColor;
    private int textColor;

    private TextLayout() {}

    public TextLine getFirstLine() {
        return lines[0];
    }

    /**
     * Compares by identity with the final array element.
     */
    private boolean isLast(TextLine line) {
        return line == lines[lines.length - 1];
    }

    /**
     * Only the first focused line in array order counts. With lines A, B, C where B and C are
     * focused, only B gives true, and if none is focused every line gives false.
     */
    public boolean isActiveLine(TextLine search) {
        for (int len = lines.length, i = 0; i < len; i += 1) {
            if (lines[i].isFocused()) {
                return search == lines[i];
            }
        }
        return false;
    }

    /**
     * Ignores its argument and runs the private constructor, so every field holds its default
     * until the static setters below fill it in.
     */
    TextLayout(Placeholder2 placeholder) {
        this();
    }

    /**
     * The static setters store the value on the given layout and return it unchanged, so callers
     * can use the assignment as a value.
     */
    static TextLine[] setLines(TextLayout layout, TextLine[] lines) {
        layout.lines = lines;
        return lines;
    }

    static int setWidth(TextLayout layout, int width) {
        layout.width = width;
        return width;
    }

    static int setHeight(TextLayout layout, int height) {
        layout.height = height;
        return height;
    }

    static boolean setShowsIcon(TextLayout layout, boolean showsIcon) {
        layout.showsIcon = showsIcon;
        return showsIcon;
    }

    static int setLeft(TextLayout layout, int left) {
        layout.left = left;
        return left;
    }

    static int getWidth(TextLayout layout) {
        return layout.width;
    }

    static int setFillColor(TextLayout layout, int fillColor) {
        layout.fillColor = fillColor;
        return fillColor;
    }

    static int setEdgeColor(TextLayout layout, int edgeColor) {
        layout.edgeColor = edgeColor;
        return edgeColor;
    }

    static int setTextColor(TextLayout layout, int textColor) {
        layout.textColor = textColor;
        return textColor;
    }

    static int getLeft(TextLayout layout) {
        return layout.left;
    }

    static int getHeight(TextLayout layout) {
        return layout.height;
    }

    static int getFillColor(TextLayout layout) {
        return layout.fillColor;
    }

    static int getEdgeColor(TextLayout layout) {
        return layout.edgeColor;
    }

    static boolean isShowsIcon(TextLayout layout) {
        return layout.showsIcon;
    }

    static boolean isLastLine(TextLayout layout, TextLine line) {
        return layout.isLast(line);
    }

    static int getTextColor(TextLayout layout) {
        return layout.textColor;
    }
}
