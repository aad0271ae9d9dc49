/**
 * A simple button item with Icon and text
 * that expands to a 2 line item with additional
 * text or instructions below the title.
 */
public class AddFriendsItem extends TextItem {

    /**
     * Computed once from plainStyle, so it does not follow later font changes.
     */
    private static final int iconY = 2 + (ThemeManager.plainStyle.getHeight() >> 1);
    private int itemHeightWithSub = -1;
    private String subtitle;    
    private CommandTarget listener;

    public AddFriendsItem(String subtitle, CommandTarget listener) {
        super("Add Friends", 11);    
        this.subtitle = subtitle;
        this.listener = listener;
    }

    protected int computeHeight() {                        
        // Collapsed height is the taller of font and icon plus 4. Expanded adds 2 plus a small
        // line, so 16 + 4 = 20 grows to 32 with a 10px small font.
        itemHeight = Math.max(ThemeManager.plainStyleShared.getHeight(), ThemeManager.getIconSpan()) + 2 + 2;
        itemHeightWithSub = itemHeight + 2 + ThemeManager.smallStyle.getHeight(); // add the height oft the subtext
        // Centre is taken from the expanded height.
        centerY = itemHeightWithSub >> 1;
        return itemHeight;
    }

    /**
     * Clearing the expanded height makes getDisplayHeight recompute it on next use.
     */
    protected final void resetHeight() {
        super.resetHeight();
        itemHeightWithSub = -1;
    }

    // overridden as heights change will the focusstate!
    public int getDisplayHeight() {
        if (itemHeightWithSub == -1) {
            computeHeight();
        }
        return itemHeightWithSub;
    }

    public void onFocus() {
        super.onFocus();
        parent.setCommandListener(listener);
        // Focus grows the item from collapsed to expanded height, and onShow shrinks it back.
        // The two shifts must stay mirror images.
        parent.shiftItem(this, getHeight(), getDisplayHeight());
    }

    public void onShow() {
        super.onShow();
        parent.shiftItem(this, getDisplayHeight(), getHeight());
    }

    public void paint(Painter painter, int width, int height, boolean isFocused) {
        int contentWidth = width - 2;

        if (isFocused) {
            drawFrame(painter, 0, 0, width, itemHeightWithSub);
        }
        // Draw icon
        ThemeManager.drawIcon(painter, icon, 2, iconY, 6);

        // Draw text
        if (isFocused) {
            painter.setColor(ThemeManager.getDimColor());
        } else {
            painter.setColor(ThemeManager.getDisabledColor());
        }
        int textMargin = 2 + (getIconSize() + 2);
        StringUtil.drawClipped(painter, text, textMargin, 2, contentWidth, ThemeManager.pickStyle(isFocused), 20);

        // Draw subtext
        if (isFocused) {
            painter.setColor(ThemeManager.getDimColor());
            StringUtil.drawClipped(painter, subtitle, textMargin, 2 + painter.getFont().getHeight() + 2, contentWidth, ThemeManager.smallStyle, 20);
        }
    }

    public ItemList getMenu() {
        ItemList itemList = new ItemList();
        itemList.addItem("Add Friends");
        return itemList;
    }

    public boolean hasMenu() {
        return true;
    }

    public boolean isFocusable() {
        return true;
    }
}
