/**
 * List item that draws one emoticon banner by its image id and tracks whether it is selected.
 * paint records where it was drawn and, when selected, frames the banner with two rectangles in
 * the scroll color. onFocus sets the selection and onShow clears it; each then sends command 2 to
 * the app screen. Width and height both follow the theme's banner height.
 */
public class EmoticonItem extends ListItem {
    private int index;
    private int itemY;
    private int itemX;
    private int imageId;
    private String text;
    private String emoticonCode;
    private boolean selected;

    public EmoticonItem(int imageId, String text, String emoticonCode, int index) {
        this.imageId = imageId;
        this.text = text;
        this.emoticonCode = emoticonCode;
        this.index = index;
    }

    public int getWidth() {
        return ThemeManager.getBannerHeight();
    }

    public void paint(Painter graphics, int x, int y, boolean focused) {
        // Kept so getX and getY report where the item was last painted.
        this.itemX = x;
        this.itemY = y;
        if (this.selected) {
            graphics.setColor(ThemeManager.getScrollColor());
            // Outer frame starts 3 px up and left and is 5 px wider than the banner span; the
            // inner one starts 2 px out and is 3 px wider, so the two nest.
            graphics.drawRoundRect(x - 3, y - 3, ThemeManager.getBannerSpan() + 5, ThemeManager.getBannerSpan() + 5, 2, 2);
            graphics.drawRoundRect(x - 2, y - 2, ThemeManager.getBannerSpan() + 3, ThemeManager.getBannerSpan() + 3, 0, 0);
        } else {
            graphics.setColor(ThemeManager.getTextColorCopy());
        }
        // The banner is placed half of getHeight below y.
        ThemeManager.drawBanner(graphics, this.imageId, x, y + (getHeight() >> 1), 6);
    }

    public boolean isFocused() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void onFocus() {
        super.onFocus();
        setSelected(true);
        AppServices.getScreen().sendCommand(2);
    }

    public void onShow() {
        super.onShow();
        setSelected(false);
        AppServices.getScreen().sendCommand(2);
    }

    public String getText() {
        return this.text;
    }

    public String getEmoticonCode() {
        return this.emoticonCode;
    }

    public int getIndex() {
        return this.index;
    }

    public int getY() {
        return this.itemY;
    }

    public int getX() {
        return this.itemX;
    }

    public int computeHeight() {
        return ThemeManager.getBannerHeight();
    }

    public boolean isTappable() {
        return true;
    }
}
