/**
 * Draws one line of text with an optional icon, either left-aligned (alignment 0) or centred
 * (alignment 2). setText caches the text width in the unfocused and focused alternate styles, so
 * centring needs no measuring during paint. computeHeight sets centerY, which is -1 until then, so
 * it must run before paint. Subclasses call the six-argument paint to choose the style and request
 * a filled background.
 */
public class TextItem extends LabelItem {
    protected int color;
    protected int icon;
    protected int centerY;
    private int alignment;
    private int plainWidth;
    private int boldWidth;

    private TextItem(final String text, final int color, final int icon) {
        this.icon = -1;
        centerY = -1;
        setText(text);
        this.color = color;
        // A color of -1 means the theme's focus-dependent colours are used instead of a fixed one.
        this.icon = icon;
    }

    public TextItem(final String text, final int icon) {
        this(text, -1, icon);
    }

    public void setText(final String text) {
        this.text = text;
        plainWidth = ThemeManager.pickStyleAlt(false).stringWidth(text);
        boldWidth = ThemeManager.pickStyleAlt(true).stringWidth(text);
        repaint();
    }

    public void setIcon(final int icon) {
        this.icon = icon;
        repaint();
    }

    public void setColor(final int color) {
        this.color = color;
        repaint();
    }

    public void paint(final Painter painter, final int width, final int height, final boolean hasFocus) {
        this.paint(painter, width, height, hasFocus, ThemeManager.pickStyleAlt(hasFocus), false);
    }

    void paint(final Painter painter, final int width, final int height, final boolean hasFocus, final Font2 style, final boolean drawBackground) {
        int contentWidth = 0;
        if (hasFocus) {
            drawFrame(painter, 0, 0, width, height);
        } else if (drawBackground) {
            painter.setColor(ThemeManager.getCursorColor());
            painter.fillRect(0, 0, width, height);
        }
        int offset = 2;
        int focusX = 0;
        if (icon != -1) {
            // Any alignment other than 0 or 2 draws neither the icon nor the text.
            if (alignment == 0) {
                contentWidth = offset;
                ThemeManager.drawIcon(painter, icon, contentWidth, centerY, 6);
                offset = contentWidth + getIconSize() + 2;
            } else if (alignment == 2) {
                // In centred layout the icon sits 2px before the text start: width 200 and text
                // width 80 put the icon x at 58, with the text starting at 60.
                contentWidth = (width - (hasFocus ? boldWidth : plainWidth) >> 1) - 2;
                ThemeManager.drawIcon(painter, icon, contentWidth, centerY, 10);
            }
        }
        // A fixed colour overrides both focused and unfocused theme colours.
        if (color != -1) {
            painter.setColor(color);
        } else if (hasFocus) {
            painter.setColor(ThemeManager.getDimColor());
        } else {
            painter.setColor(ThemeManager.getDisabledColor());
        }
        painter.setFont(style);
        // The text top is taken from the font just set, so it centres on centerY for whichever
        // style was passed.
        final int textY = centerY - (painter.getFont().getHeight() >> 1);
        if (alignment == 0) {
            painter.drawString(text, offset, textY, 20);
        } else if (alignment == 2) {
            contentWidth = (hasFocus ? boldWidth : plainWidth);
            painter.drawString(text, width - contentWidth >> 1, textY, 20);
        }
    }

    protected int computeHeight() {
        // Height is measured with itemStyle rather than the alternate styles used for drawing,
        // then raised to icon span plus 4 when that is larger.
        itemHeight = 2 + ThemeManager.itemStyle.getHeight() + 2;
        if (icon != -1) {
            final int iconHeight = 2 + ThemeManager.getIconSpan() + 2;
            if (iconHeight > itemHeight) {
                itemHeight = iconHeight;
            }
        }
        centerY = itemHeight >> 1;
        return itemHeight;
    }

    public void setAlignment(final int alignment) {
        this.alignment = alignment;
    }

    public boolean isTappable() {
        return true;
    }
}
