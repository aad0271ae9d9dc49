/**
 * A horizontal rule in the focus colour, drawn across the full width or centred at 90% of it, with
 * vertical margins (3 pixels each by default) that set its height.
 */
public class SeparatorItem extends ListItem {

    private boolean fullWidth;
    private int marginTop = 3;
    private int marginBottom = 3;
    
    public SeparatorItem() {}

    public SeparatorItem(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public SeparatorItem(boolean fullWidth, int marginTop, int marginBottom) {
        this.fullWidth = fullWidth;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    public int getWidth(){
        return DisplayBase2.screenWidth;
    }
    
    public void paint(Painter painter, int width, int height, boolean isFocused) {
        painter.setColor(ThemeManager.getFocusColor());
        // The line runs through the middle of the height passed in.
        int y = height >> 1;
        if (fullWidth) {
            painter.drawLine(0, y, width, y);
        } else {
            // With width 240 the line is 216 long and starts at x 12.
            int w = StringUtil.percentOf(width, 90);
            int x = width - w >> 1;
            painter.drawLine(x, y, x + w, y);
        }
    }

    protected int computeHeight() {
        return marginTop + marginBottom + 1;
    }
}
