/**
 * List row for a friend request that shows an icon and a title, plus a subtitle when the row is
 * selected. computeHeight stores a collapsed height in itemHeight and a taller one in
 * expandedHeight. getDisplayHeight, which ListItem uses for the focused row, returns the taller
 * one. The menu is built fresh on each call from the request's pending state.
 */
public class ProfileRowItem extends ListItem {
    /**
     * The icon's centre sits half a plain-style line below the 2-pixel top padding, level with the
     * title.
     */
    private static final int iconCenterY = (ThemeManager.plainStyle.getHeight() >> 1) + 2;

    private int iconX;
    private int expandedHeight;
    private FriendRequest2 profileItem;

    public ProfileRowItem(FriendRequest2 friendRequest) {
        this.iconX = 2;
        this.expandedHeight = -1;
        this.profileItem = friendRequest;
    }

    public void paint(Painter painter, int width, int height, boolean selected) {
        int rightWidth = width - 2;
        if (selected) {
            drawFrame(painter, 0, 0, width, height);
        }
        int x = this.iconX;
        int y = 2;
        ThemeManager.drawIcon(painter, 12, x, iconCenterY, 6);
        int x2 = x + (ListItem.getIconSize() + 2);
        painter.setColor(ThemeManager.getMenuTextColor());
        StringUtil.drawClipped(painter, this.profileItem.getTitle(), x2, y, rightWidth, ThemeManager.pickStyle(selected), 20);
        if (selected) {
            painter.setColor(ThemeManager.getDimColor());
            StringUtil.drawClipped(painter, this.profileItem.getSubtitle2(), x2, y + painter.getFont().getHeight() + 2, rightWidth, ThemeManager.smallStyle, 20);
        }
    }

    public int computeHeight() {
        this.itemHeight = Math.max(ThemeManager.plainStyleShared.getHeight(), ThemeManager.getIconSpan());
        this.itemHeight += 2 + 2;
        // Expanded height is the larger of an avatar with 2 pixels above and below, and the
        // collapsed height plus 2 plus a small-style line. For example, avatar 32, collapsed 20
        // and a 12-pixel line give max(36, 34) = 36.
        this.expandedHeight = Math.max((2 + ThemeManager.avatarSize) + 2, this.itemHeight + 2 + ThemeManager.smallStyle.getHeight());
        return this.itemHeight;
    }

    /**
     * Both heights are cleared together, so getDisplayHeight recomputes after a relayout.
     */
    protected final void resetHeight() {
        super.resetHeight();
        this.expandedHeight = -1;
    }

    public int getDisplayHeight() {
        if (this.expandedHeight == -1) {
            computeHeight();
        }
        return this.expandedHeight;
    }

    public boolean isTappable() {
        return true;
    }

    public void onFocus() {
        super.onFocus();
        this.parent.setCommandListener(this.profileItem);
    }

    public ItemList getMenu() {
        ItemList menu = new ItemList();
        if (this.profileItem.isPending()) {
            menu.addItem("Accept");
            menu.addItem("Decline");
        } else {
            menu.addItem("View");
        }
        return menu;
    }

    public boolean hasMenu() {
        return true;
    }
}
