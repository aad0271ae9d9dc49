/**
 * Shows a label above a progress bar for value against maxValue, both drawn in the font given at
 * construction. Optional icons at either end of the bar row narrow the bar. Each setter triggers a
 * repaint.
 */
public class ValueItem extends LabelItem {
    private Font2 font;
    private int value;
    private int maxValue;
    private int leftIcon = -1;
    private int rightIcon = -1;

    public ValueItem(final String label, final int max, final Font2 titleFont) {
        font = ThemeManager.plainStyle;
        text = label;
        maxValue = max;
        font = titleFont;
    }

    public void setValue(final int value) {
        this.value = value;
        repaint();
    }

    public void setLeftIcon(final int icon) {
        leftIcon = icon;
        repaint();
    }

    public void setRightIcon(final int icon) {
        rightIcon = icon;
        repaint();
    }

    public void paint(final Painter g, final int w, final int h, final boolean hasFocus) {
        int left = 2;
        int top = 2;
        g.setFont(font);
        g.setColor(ThemeManager.getDisabledColor());
        g.drawString(text, left, top, 20);
        // The bar row starts one font height plus 4px below the label.
        top += font.getHeight() + 4;
        if (leftIcon != -1) {
            ThemeManager.drawIcon(g, leftIcon, left, top, 20);
            left += ThemeManager.getIconSize() + 2;
        }
        int right = w - 2;
        if (rightIcon != -1) {
            ThemeManager.drawIcon(g, rightIcon, right, top, 24);
            // Each icon takes its size plus 2px from the bar: width 200 with two 16px icons leaves
            // left 20 and right 180, a 160px bar.
            right -= ThemeManager.getIconSize() + 2;
        }
        StringUtil.drawProgressBar(g, left, top, right - left, font.getHeight(), value, maxValue, hasFocus, true, font);
    }

    public boolean isTappable() {
        return true;
    }

    public int computeHeight() {
        // Mirrors the paint layout: 2 + label + 4 + bar + 2. A 12px font gives 32.
        return itemHeight = 2 + font.getHeight() + 4 + font.getHeight() + 2;
    }
}
