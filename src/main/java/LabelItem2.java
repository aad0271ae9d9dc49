/**
 * A "label: value" row: the label in bold, then an optional icon, then the value. Given a
 * background and a text colour, the row is drawn as a coloured band instead.
 */
public class LabelItem2 extends LabelItem {
    private String caption;
    /**
     * -1 means no icon, which removes the icon from both the height and the drawn row.
     */
    private int icon;
    private int backgroundColor;
    private int textColor;
    /**
     * Set by computeHeight and read by paint, so a layout must run before the first paint.
     */
    private int centerY;

    public LabelItem2(final String caption, final int icon, final String text) {
        this(caption, icon, text, -1, -1);
    }

    /**
     * backgroundColor -1 leaves the row unfilled and draws it in the theme's colours.
     */
    public LabelItem2(final String caption, final int icon, final String text, final int backgroundColor, final int textColor) {
        this.caption = caption;
        this.icon = icon;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public void setText(final String text) {
        this.text = text;
        // Only repaints, because the height does not depend on the text, whereas setIcon relays
        // out since an icon can raise the row height.
        repaint();
    }

    public void setIcon(final int icon) {
        this.icon = icon;
        relayout();
        repaint();
    }

    protected int computeHeight() {
        // The font height plus 2 px above and below: a 16 px font gives 20, and an icon span of 20
        // gives 24, which then wins.
        itemHeight = 2 + ThemeManager.plainStyle.getHeight() + 2;
        if (icon != -1) {
            final int iconHeight = 2 + ThemeManager.getIconSpan() + 2;
            if (iconHeight > itemHeight) {
                itemHeight = iconHeight;
            }
        }
        // Vertical middle of the row, for example 24 >> 1 = 12, which centres the caption, the
        // icon and the text.
        centerY = itemHeight >> 1;
        return itemHeight;
    }

    public void paint(final Painter painter, final int width, final int height, final boolean hasFocus) {
        // A fill colour overrides the focus frame, so a coloured band looks the same whether or
        // not it is focused.
        if (backgroundColor != -1) {
            painter.setColor(backgroundColor);
            painter.fillRect(0, 0, width, height);
            painter.setColor(textColor);
        } else if (hasFocus) {
            drawFrame(painter, 0, 0, width, height);
            painter.setColor(ThemeManager.getDimColor());
        } else {
            painter.setColor(ThemeManager.getDisabledColor());
        }
        int x = 2;
        if (caption != null) {
            painter.setFont(ThemeManager.plainStyleBold);
            // Anchor 20 places the text by its top-left corner, and subtracting half the bold font
            // height centres it on centerY.
            painter.drawString(caption, x, centerY - (ThemeManager.plainStyleBold.getHeight() >> 1), 20);
            // Measures the caption together with a space, so the icon or value starts one
            // space-width after it.
            x += ThemeManager.plainStyleBold.stringWidth(caption + " ");
        }
        if (icon != -1) {
            ThemeManager.drawIcon(painter, icon, x, centerY, 6);
            // Moves past the icon by its size plus a 2 px gap before the value is drawn.
            x += ThemeManager.getIconSize() + 2;
        }
        if (text != null) {
            painter.setFont(ThemeManager.plainStyle);
            painter.drawString(text, x, centerY - (ThemeManager.plainStyle.getHeight() >> 1), 20);
        }
    }
}
