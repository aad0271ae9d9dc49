/**
 * A coloured status banner in two forms built by the factories: type 0 wraps its text beside icon
 * 28, and type 1 shows one centred line. setText stores or wraps the text and requests relayout;
 * computeHeight sums line heights, or one font height, plus four pixels of padding.
 */
public class StatusItem extends ListItem {

    // Status item
    private int backgroundColor;
    private int textColor;
    // Label
    private byte type;
    private int iconIndex;
    private String labelText;
    private TextLine[] labelLines;

    public static final StatusItem createIconLabel(String text) {
        return new StatusItem((byte) 0, 28, text, ThemeManager.getListSelectedColor(), ThemeManager.getAltBaseColor());
    }

    public static final StatusItem createTextLabel(String text) {
        return new StatusItem((byte) 1, -1, text, ThemeManager.getOrangeColor(), ThemeManager.getWhiteAlt());
    }

    /**
     * type and iconIndex are set before setText because it reads both to choose between wrapping
     * and the indent.
     */
    private StatusItem(byte type, int iconIndex, String text, int backgroundColor, int textColor) {        
        this.type = type;
        this.iconIndex = iconIndex;
        setText(text);
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    protected int computeHeight() {
        // Type 0 sums the wrapped line heights and type 1 takes one plain font line; both then add
        // 2 pixels top and bottom.
        itemHeight = 0;

        switch (type) {
            case 0:
                if (labelLines != null) {
                    for (int i = 0; i < labelLines.length; i++) {
                        itemHeight += labelLines[i].getHeight();
                    }
                }
                break;
            case 1:
                itemHeight += ThemeManager.plainStyle.getHeight();
                break;
        }

        itemHeight += 2 + 2;
        return itemHeight;
    }

    public void paint(Painter painter, int width, int height, boolean isFocused) {
        painter.setColor(backgroundColor);
        painter.fillRect(0, 0, width, height);

        painter.setColor(textColor);
        painter.setFont(ThemeManager.plainStyle);

        int x = 2;
        int y = 2;

        if (iconIndex != -1) {
            ThemeManager.drawIcon(painter, iconIndex, x, y, 20);
            x += (ThemeManager.getIconSize() + 2);
        }

        switch (type) {

            case 0:
                if (labelLines != null) {
                    // Lines are drawn from x 0 because the wrap already placed them past the icon.
                    StringUtil.drawLabelLines(painter, labelLines, 0, y, width, false);
                }
                break;
            case 1:
                // The single line is centred horizontally around half the width.
                painter.drawString(labelText, width >> 1, y, 17);
                break;
        }
    }

    public void setText(String text) {
        // A null text keeps the current text and skips relayout.
        if (text == null) {
            return;
        }

        int x = 2;
        if (iconIndex != -1) {
            x += (ThemeManager.getIconSize() + 2);
        }

        switch (type) {
            case 1:
                labelText = text;
                break;
            case 0:
                // Lines start at x, after the icon when there is one, and wrap to the screen width
                // minus a 2-pixel right margin.
                labelLines = TextLine.wrapText(text, ThemeManager.plainStyle, x, DisplayBase2.screenWidth - 2 - x);
                break;
        }
        relayout();
    }
    
}
