/**
 * List item that shows wrapped text in a chosen font and colour, with an optional second block in
 * the theme's small font and an optional background fill. The main text is wrapped to the screen
 * width at construction and again whenever padding or layout changes. The second block is wrapped
 * once, in the constructor, with the padding in force then. Height is computed on first request
 * and kept in cachedHeight. paint draws the lines left-aligned for layout 0 or centred for layout
 * 2.
 */
public final class TextItem3 extends ListItem {
    private Font2 font;
    private String text;
    private int textColor;
    private String[] wrappedLines;
    private int cachedHeight;
    private int backgroundColor;
    private int layout;
    private String[] secondLines;
    private int padding = 2;

    public TextItem3(String text) {
        this(text, null, -1, null, -1);
    }

    public TextItem3(String text, int backgroundColor) {
        this(text, null, -1, null, backgroundColor);
    }

    public TextItem3(final Font2 font, String text, int textColor) {
        this(text, font, textColor, null, -1);
    }

    public TextItem3(String text, String second, int backgroundColor) {
        this(text, null, -1, second, backgroundColor);
    }

    public TextItem3(final String text, Font2 font, int textColor, String second, int backgroundColor) {
        // -1 marks unset values: textColor -1 becomes the theme's disabled colour, background -1
        // means no fill, and cachedHeight -1 means not yet computed. A colour whose int value is
        // -1 therefore cannot be chosen.
        cachedHeight = -1;
        this.font = ThemeManager.plainStyle;
        this.textColor = -1;
        this.backgroundColor = -1;
        this.text = text;
        if (font != null) {
            this.font = font;
        }
        if (textColor != -1) {
            this.textColor = textColor;
        } else {
            this.textColor = ThemeManager.getDisabledColor();
        }
        if (second != null) {
            // Lines start at x = padding and are wrapped to screenWidth - 2 - padding; for
            // example, a screen of 240 with padding 2 gives 236.
            this.secondLines = StringUtil.wrapLines(second, ThemeManager.smallStyle, this.padding, DisplayBase2.screenWidth - 2 - this.padding);
        }
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
        }
        wrapText();
    }

    private void wrapText() {
        wrappedLines = StringUtil.wrapLines(text, font, padding, DisplayBase2.screenWidth - 2 - padding);
    }

    public int getDisplayHeight() {
        // Computed only on the first call; later calls return the stored value.
        if (cachedHeight == -1) {
            computeHeight();
        }
        return cachedHeight;
    }

    public void paint(Painter g, int width, int height, boolean highlight) {
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, itemHeight);
        }
        g.setColor(textColor);
        g.setFont(font);
        // Layouts other than 0 and 2 draw only the background.
        switch (layout) {
            case 0: {
                StringUtil.drawLines(g, wrappedLines, padding, 2, 2, 20);
                if (secondLines != null) {
                    g.setFont(ThemeManager.smallStyle);
                    // The second block starts below the main lines: 2 pixels of top margin plus
                    // one font height and a 2-pixel gap per line; for example, 3 lines of height
                    // 14 start it at 2 + 48 = 50.
                    int y = 2 + wrappedLines.length * (font.getHeight() + 2);
                    for (int i = 0; i < secondLines.length; ++i) {
                        g.drawString(secondLines[i], padding, y, 20);
                        y += g.getFont().getHeight() + 2;
                    }
                }
                break;
            }
            case 2: {
                // lines centred horizontally
                int y = 2;
                for (int i = 0; i < wrappedLines.length; ++i) {
                    // Shift binds looser than subtraction, so this is (width - padding -
                    // textWidth) >> 1; for example, (240 - 2 - 100) >> 1 = 69.
                    int x = width - padding - font.stringWidth(wrappedLines[i]) >> 1;
                    g.drawString(wrappedLines[i], x, y, 20);
                    y += g.getFont().getHeight() + 2;
                }
                if (secondLines != null) {
                    g.setFont(ThemeManager.smallStyle);
                    for (int i = 0; i < secondLines.length; ++i) {
                        int x = width - padding - ThemeManager.smallStyle.stringWidth(secondLines[i]) >> 1;
                        g.drawString(secondLines[i], x, y, 20);
                        y += g.getFont().getHeight() + 2;
                    }
                    break;
                }
            }
        }
    }

    protected int computeHeight() {
        // Top margin, n line heights, n - 1 gaps of 2 and a bottom margin; for example, 3 lines of
        // 14 give 2 + 42 + 4 + 2 = 50. With no lines, the formula gives 2 + 0 - 2 + 2 = 2.
        this.itemHeight = 2 + (font.getHeight() * wrappedLines.length) + 2 * (wrappedLines.length - 1) + 2;
        if (secondLines != null) {
            // The small-font block adds its own margins and gaps on the same formula.
            this.itemHeight += 2 + (ThemeManager.smallStyle.getHeight() * secondLines.length) + 2 * (secondLines.length - 1) + 2;
        }
        cachedHeight = itemHeight;
        return itemHeight;
    }

    public void setPadding(int padding) {
        this.padding = padding;
        // Rewrapping is needed because the padding changes both the x start and the wrap width.
        wrapText();
    }

    public void setLayout(int layout) {
        this.layout = layout;
        wrapText();
    }
}
