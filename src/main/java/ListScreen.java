/**
 * Holds a list screen whose items come from the subclass's buildItems and are rebuilt on demand
 * without losing the user's place. rebuild only marks a rebuild as pending. It runs at once when
 * the screen is enabled and shown; otherwise showNotify runs it later. A rebuild saves an anchor
 * from the current focus, clears the items, rebuilds them and restores focus and scroll from the
 * anchor. The static helpers rebuild the app's main list and contacts form. Key '1' jumps to the
 * next open conversation.
 */
public abstract class ListScreen extends ListScreen2 {
    protected boolean pendingRebuild;
    /**
     * While false, applyRebuild does nothing. The loading state set in the constructor is cleared
     * on the first enable.
     */
    protected boolean enabled;

    /**
     * The four anchor fields are written by saveAnchor and read by restoreAnchor.
     */
    private int anchorIndex;
    private boolean firstWasUnread;
    private ListItem firstItem;
    private ListItem anchorItem;

    public ListScreen(String label) {
        super(label);
        setParentScreen(Ads.menu);
        setLoading(true);
    }

    public void setEnabled(boolean value) {
        if (this.enabled != value) {
            this.enabled = value;
            if (this.enabled) {
                setLoading(false);
            }
        }
    }

    public void setEnabledAndRebuild(boolean value) {
        if (this.enabled != value) {
            this.enabled = value;
            if (this.enabled) {
                setLoading(false);
                rebuild();
            }
        }
    }

    public void handleKeyEvent(int key, int type) {
        if (!shortcutHelpVisible && key == 0x31) {
            scrollToUnread();
        } else {
            super.handleKeyEvent(key, type);
        }
    }

    private void scrollToUnread() {
        // Walks forward from the item after the focus and wraps to the top. Errors from indexes
        // past the end are ignored. With five items and focus 3, it checks 4, 5, 0, 1, 2 and then
        // stops back at 3.
        for (int i = focusIndex + 1; i != focusIndex;) {
            try {
                ListItem item = getItem(i);
                if (item instanceof ContactListItem) {
                    if (((ContactListItem)item).getChat().isOpen()) {
                        this.setFocusedItem(i);
                        return;
                    }
                } else if (item instanceof ContactItem) {
                    if (((ContactItem)item).getContact().isOpen()) {
                        this.setFocusedItem(i);
                        return;                        
                    }
                } else if (item instanceof ChatRow) {
                    if (((ChatRow)item).getFriend().isOpen()) {
                        this.setFocusedItem(i);
                        return;                        
                    }
                }
            } catch (Exception ignored) {
            }
            if (i++ >= this.size()) {
                i = 0;
            }
        }
    }

    public final void rebuild() {
        this.pendingRebuild = true;
        if (enabled && this.isShown()) {
            this.applyRebuild();
        }
    }

    /**
     * The anchor must be saved before clear, because it reads the old items.
     */
    public final void applyRebuild() {
        if (!enabled) {
            return;
        }

        if (this.pendingRebuild) {
            this.pendingRebuild = false;
            this.saveAnchor();
            clear();
            this.buildItems();
            this.restoreAnchor();
        }
    }

    /**
     * Saving after each focus move lets a later rebuild restore where the user stopped.
     */
    protected void moveFocusUp() {
        super.moveFocusUp();
        saveAnchor();
    }

    protected void moveFocusDown() {
        super.moveFocusDown();
        saveAnchor();
    }

    private void resetAnchor() {
        pendingOffset = 0;
        anchorIndex = 0;
        this.firstWasUnread = false;
        this.anchorItem = null;
        this.firstItem = null;
    }

    protected final void saveAnchor() {
        if (items.isEmpty()) {
            resetAnchor();
            return;
        }

        this.firstItem = getItem(0);
        this.firstWasUnread = this.firstItem.isVisibleOnScreen();
        this.anchorItem = getItem(focusIndex);
        pendingOffset = anchorItem.y;
        anchorIndex = focusIndex;
    }

    protected void restoreAnchor() {
        if (items.isEmpty()) {
            resetAnchor();
            return;
        }

        // The focused item is found again by identity. If it is gone, the old index is used when
        // still valid; otherwise the last item is used with the offset reset.
        int index = this.anchorItem == null ? -1 :
                    this.indexOfItem(this.anchorItem);
        if (index == -1) {
            if (getItem(anchorIndex) == null) {
                index = items.size() - 1;
                pendingOffset = 0;
            } else {
                index = anchorIndex;
            }
        }

        this.setFocusedItem(index);

        // When the content fits in the viewport, no shifting is needed.
        if (this.viewportHeight > this.totalHeight) {
            return;
        }

        if (index == size() - 1) {
            ListItem item = getItem(index);
            // Shifts by the last item's y minus the space left above it. With y 500, viewport 300
            // and height 40, the shift is 240.
            shiftAllItems(item.y - (viewportHeight -
                                    item.getDisplayHeight()));
            return;
        }

        // With a new y of 180 and a saved offset of 120, the list shifts by 60. Zero or negative
        // differences are ignored.
        int yDiff = this.getItemY(index) - pendingOffset;
        if (yDiff > 0) {
            shiftAllItems(yDiff);
        }

        // If the top item was on screen and a different item now leads the list, the screen
        // scrolls back to the top.
        if (this.firstWasUnread &&
            this.firstItem != getItem(0)) {
            this.scrollToIndex(0);
        }
    }

    protected abstract void buildItems();

    public void showNotify() {
        Ads.currentForm = this;
        // A pending rebuild is applied before the base class shows the screen.
        this.applyRebuild();
        super.showNotify();
    }

    public static void rebuildAllViews() {
        if (Ads.listScreen != null) {
            Ads.listScreen.setEnabledAndRebuild(true);
            // setEnabledAndRebuild only rebuilds when the enabled state changes. The second call
            // ensures a rebuild when the screen is already enabled.
            Ads.listScreen.rebuild();
        }
        if (Ads.contactsForm != null) {
            Ads.contactsForm.rebuild();
        }
    }

    public static void rebuildMainList() {
        if (Ads.listScreen != null) {
            Ads.listScreen.rebuild();
        }
    }

    public static void rebuildChatList() {
        if (Ads.contactsForm != null) {
            Ads.contactsForm.setEnabledAndRebuild(true);
            Ads.contactsForm.rebuild();
        }
    }
}
