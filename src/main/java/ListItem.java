/*
 * Base for rows shown in a ListScreen2. getHeight calls the subclass's computeHeight lazily and
 * caches the result in itemHeight, where -1 means stale, and resetHeight marks it stale again. A
 * focused row may report a different display height; getCurrentHeight picks between the two, and
 * relayout and the visibility checks rely on it. Redraw requests do nothing while the row has no
 * parent. Each row can also carry an optional menu.
 */
import java.util.Vector;

public abstract class ListItem {

    /**
     * Cached height, which is -1 until computeHeight has run; subclasses may also assign it inside
     * computeHeight.
     */
    protected int itemHeight;

    protected int width;
    /**
     * Vertical position that the visibility checks compare with 0 and with parent.viewportHeight.
     */
    public int y;
    public ListScreen2 parent;

    /**
     * Created on the first menu addition; while it is null, hasMenu reports false.
     */
    protected Vector menuEntries;

    protected ListItem() {
        this.itemHeight = -1;
        this.width = DisplayBase2.screenWidth;
    }

    public abstract void paint(Painter painter, int width, int height, boolean selected);

    protected abstract int computeHeight();

    protected void resetHeight() {
        itemHeight = -1;
    }

    public final int getHeight() {
        if (itemHeight == -1) {
            itemHeight = computeHeight();
        }
        return itemHeight;
    }

    public int getDisplayHeight() {
        return getHeight();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int itemWidth) {
        width = itemWidth;
    }

    public void repaint() {
        if (parent != null) {
            parent.requestListRedraw();
        }
    }

    protected void requestBottomRedraw() {
        if (parent != null) {
            parent.requestBottomRedraw();
        }
    }

    protected void requestCommandRedraw() {
        if (parent != null) {
            parent.requestCommandRedraw();
        }
    }

    public void setParent(ListScreen2 screen) {
        parent = screen;
    }

    /**
     * The old height is read before the reset so the parent can shift the rows below by the
     * difference. The new height is then recomputed through getCurrentHeight. Without a parent,
     * only the cache is cleared.
     */
    protected final void relayout() {
        int oldHeight = getCurrentHeight();
        resetHeight();
        if (parent == null) {
            return;
        }
        parent.shiftItem(this, oldHeight, getCurrentHeight());
    }

    public ListScreen2 getParent() {
        return parent;
    }

    public void onShow() {
        repaint();
    }

    public void onFocus() {
        repaint();
    }

    public boolean isFocused() {
        if (parent == null) {
            return false;
        }
        return parent.getCurrentItem() == this;
    }

    private final void ensureMenu() {
        if (menuEntries != null) {
            return;
        }
        menuEntries = new Vector(1, 3);
    }

    public void addMenuEntry(ChoiceOption entry) {
        ensureMenu();
        menuEntries.addElement(entry);
    }

    /**
     * Skips a label already present, comparing each entry's label with equals, so repeated calls
     * add no duplicates.
     */
    public void addMenuLabel(String label) {
        ensureMenu();
        if (findMenuEntry(label) != null) {
            return;
        }
        menuEntries.addElement(new ChoiceOption(label));
    }

    private ChoiceOption findMenuEntry(String label) {
        if (menuEntries == null) {
            return null;
        }
        for (int i = 0; i < menuEntries.size(); i++) {
            ChoiceOption entry = (ChoiceOption) menuEntries.elementAt(i);
            if (entry.getLabel().equals(label)) {
                return entry;
            }
        }
        return null;
    }

    public void addBackMenu() {
        ensureMenu();
        menuEntries.addElement(ChoiceOption.SEPARATOR);
    }

    /**
     * Drops the whole menu and has the parent rebuild its commands.
     */
    public void clearMenu() {
        menuEntries = null;
        if (parent != null) {
            parent.updateCommands();
        }
    }

    public final boolean isShown() {
        return parent != null && parent.isShown();
    }

    public String getText() {
        return null;
    }

    public boolean isTappable() {
        return false;
    }

    /**
     * A focused row uses getDisplayHeight, which ProfileRowItem overrides to expand the selected
     * row; other rows use the cached height.
     */
    public int getCurrentHeight() {
        return isFocused() ? getDisplayHeight() : getHeight();
    }

    public boolean isAttached() {
        return parent != null;
    }

    public boolean isMenuOpen() {
        return false;
    }

    public void onClick() {
    }

    /**
     * Requires an attached row, because parent is used here without a null check.
     */
    public final void refresh() {
        parent.startSelectMode();
    }

    public boolean isInteractive() {
        return false;
    }

    public void onResize(int newWidth, int newHeight) {
    }

    public static int getIconSize() {
        return ThemeManager.getIconSize();
    }

    /**
     * The right and bottom parameters are used as a width and a height. For example, (0, 0, 176,
     * 40) draws lines at rows 0 and 1, fills from row 2 with height 38, then draws lines over rows
     * 38 and 39.
     */
    protected static final void drawFrame(Painter painter, int left, int top, int right, int bottom) {
        painter.setColor(ThemeManager.getTitleColor());
        painter.drawLine(left, top, right, top);
        painter.setColor(ThemeManager.getSubtitleColor());
        painter.drawLine(left, top + 1, right, top + 1);
        painter.setColor(ThemeManager.getAccentColor());
        painter.fillRect(left, top + 2, right, bottom - 2);
        painter.setColor(ThemeManager.getInfoAltColor());
        painter.drawLine(left, top + bottom - 2, right, top + bottom - 2);
        painter.setColor(ThemeManager.getInfoColor());
        painter.drawLine(left, top + bottom - 1, right, top + bottom - 1);
    }

    /**
     * A row counts as fully visible when its top is at or below 0 and its bottom is strictly above
     * viewportHeight. For example, y 100 with height 40 in a 140-pixel viewport fails, because 140
     * is not less than 140.
     */
    public final boolean isVisibleOnScreen() {
        return y >= 0 && y + getCurrentHeight() < parent.viewportHeight;
    }

    public final boolean isPartlyVisible() {
        return y + getCurrentHeight() > 0 && y < parent.viewportHeight;
    }

    public int getCachedHeight() {
        return itemHeight;
    }

    public boolean hasMenu() {
        return menuEntries != null && !menuEntries.isEmpty();
    }

    public ItemList getMenu() {
        return new ItemList(menuEntries);
    }

    public String getLabel() {
        return null;
    }

}
