/*
 * Shows a centred popup over a parent ListScreen2 that lists the parent's commands. The frame and
 * title are drawn once into an offscreen image, and each paint shows that image plus the visible
 * items. Selecting an entry either closes the popup and passes the entry's label to the parent's
 * command listener, or, if the entry has sub-items, opens a nested PopupMenu built from this
 * menu's own commands. While that submenu field is set, painting, focus keys and touches go to the
 * submenu. goBack clears the submenu and ends the parent's select mode.
 */
import java.util.Enumeration;

public class PopupMenu extends ListScreen2 {

    private static final Font2 titleFont;
    /**
     * One pixel above and one below the title font, so a 14-pixel font gives a 16-pixel title
     * band; the same sum sizes the band in paintFrame.
     */
    private static final int titleHeight;
    static {
        titleFont = ThemeManager.plainStyleAlt;
        titleHeight = 1 + titleFont.getHeight() + 1;
    }

    /**
     * Source of the command list and of the title text; it also receives redraw requests and
     * selected labels.
     */
    private ListScreen2 parent;

    /**
     * Frame and title pre-rendered at construction, two pixels larger than the menu on every side.
     */
    private PixelImage background;
    private int height;
    private int width;
    private int x;
    private int y;

    // field to store top-most y position of list area
    private int contentY;

    /**
     * Nested menu opened by selecting an entry with sub-items; while non-null, painting and input
     * go to it.
     */
    private PopupMenu submenu;

    /**
     * Creates a new popup menu for the specified parent.
     * @param parent the screen which generated the request for this menu
     * and over which the menu will be painted
     */
    public PopupMenu(ListScreen2 parent) {
        this.parent = parent;

        // the menu takes 90% of the screen width
        width = StringUtil.percentOf(DisplayBase2.screenWidth, 90);

        // calculate text height
        int textHeight = 0;

        // append entries for labels corresponding to parent
        Enumeration list = parent.getCommands().elements();
        // Each command becomes a list item as wide as the menu, and the heights are summed to size
        // the popup.
        while (list.hasMoreElements()) {
            ChoiceOption item = ((ChoiceOption) list.nextElement());

            ListItem item2 = item.createItem();
            item2.setWidth(width);
            appendItem(item2);

            textHeight += item2.getHeight();
        }

        // this takes the smaller of the calculated text height and
        // 90% of the usable screen
        height = Math.min(titleHeight + textHeight,
             StringUtil.percentOf(DisplayBase2.screenHeight - bottomBarHeight - contentTop, 90));
        // Centres the popup; a 240-pixel screen with a 216-pixel width gives x = 24 >> 1 = 12.
        x = (DisplayBase2.screenWidth - width) >> 1;
        y = (DisplayBase2.screenHeight - height) >> 1;
        // The list area is the popup height minus the title band, so items scroll beneath the
        // title.
        viewportHeight = height - titleHeight;
        contentY = y + titleHeight;

        // The two extra pixels on each side hold the bevel drawn by paintFrame; drawBackground
        // offsets by the same amount.
        background = AppServices.createBlankImage(width + 4, height + 4);
        paintFrame(background.getPainter());

        // Focus starts on the first command, which handleCommandKey reads back through
        // getFocusedIndex.
        focusIndex = 0;

    }

    public void paint(Painter painter) {
        // clipRect only intersects the current clip, so the incoming clip is saved and restored
        // after each clipped step.
        int parentLeft = painter.getClipX();
        int parentTop = painter.getClipY();
        int parentWidth = painter.getClipWidth();
        int parentHeight = painter.getClipHeight();

        if (submenu == null) {
            drawBackground(painter);
            painter.translate(x, contentY);
            painter.clipRect(0, 0, width, viewportHeight);
            drawItems(painter);
            painter.setClip(parentLeft, parentTop, parentWidth, parentHeight);
        } else {
            // paint the submenu
            painter.resetTranslation();

            // Translation is reset and the clip widened to the screen because the submenu's frame
            // is placed in screen coordinates.
            painter.clipRect(0, 0, DisplayBase2.screenWidth, DisplayBase2.screenHeight);
            submenu.drawBackground(painter);
            painter.setClip(parentLeft, parentTop, parentWidth, parentHeight);

            painter.translate(submenu.x, submenu.contentY);
            painter.clipRect(0, 0, submenu.width, submenu.viewportHeight);
            submenu.drawItems(painter);
            painter.setClip(parentLeft, parentTop, parentWidth, parentHeight);
        }

    }

    private void paintFrame(Painter painter) {
        // paint bevel that makes menu stand out
        painter.setColor(ThemeManager.getStatusAltColor());
        // Outer and inner rounded outlines one pixel apart form a two-pixel bevel around the
        // width-by-height fill.
        StringUtil.drawRoundRect(painter, 0, 0, width + 4, height + 4, 2);
        painter.setColor(ThemeManager.getStatusIconColor());
        StringUtil.drawRoundRect(painter, 1, 1, width + 2, height + 2, 2);
        painter.setColor(ThemeManager.getTooltipColor());
        painter.fillRect(2, 2, width, height);

        // paint title area with the menu label
        painter.setColor(ThemeManager.getStatusColor());
        painter.fillRect(2, 2, width, 1 + titleFont.getHeight() + 1);
        painter.setColor(ThemeManager.getStatusTextColor());
        // The title is the parent's selected text, drawn clipped to the menu width inside the
        // title band.
        StringUtil.drawClipped(painter, parent.getSelectedText(), 4, 3, width, titleFont, 20);

    }

    /**
     * Key codes 1 and 6 move focus up and down in whichever menu is showing; any other code is
     * ignored.
     */
    protected void handleSoftKey(int keyCode) {
        if (submenu == null) {
            switch (keyCode) {
                case 1:
                    super.moveFocusUp();
                    // The parent is asked to redraw because the popup is painted as part of the
                    // parent's command area.
                    parent.requestCommandsRedraw();
                    break;

                case 6:
                    super.moveFocusDown();
                    parent.requestCommandsRedraw();
                    break;

                default:
                    break;
            }

        } else {
            switch (keyCode) {
                case 1:
                    submenu.moveFocusUp();
                    parent.requestCommandsRedraw();
                    break;

                case 6:
                    submenu.moveFocusDown();
                    parent.requestCommandsRedraw();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * The back key closes the whole popup, including an open submenu. The select key acts on the
     * focused entry.
     */
    public void handleCommandKey(int keyCode, int mask) {
        if (AppServices.getPlatform().isBackKey(keyCode, mask)) {
            goBack(); // Back handling
        }

        else if (AppServices.getPlatform().isSelectKey(keyCode, mask)) {
            // The entry is read from the parent's command list at the same index this menu shows,
            // so the two lists must stay in step.
            ChoiceOption item = ((ChoiceOption)
                parent.getCommands().getItem(getFocusedIndex()));
            if (submenu == null) {
                if (item.hasItems()) {
                    ListItem listItem = getCurrentItem();
                    // Old menu labels are cleared first, so opening the same entry twice does not
                    // repeat its sub-items.
                    listItem.clearMenu();

                    String[] menu = item.getItems();
                    for (int i = 0; i < menu.length; i++) {
                        listItem.addMenuLabel(menu[i]);
                    }
                    // Must run before the submenu is built, because the submenu's constructor
                    // reads this menu's getCommands().
                    updateCommands();
                    submenu = new PopupMenu(this);

                    parent.requestListRedraw();
                } else {
                    goBack();
                    parent.getCommandListener().handleCommand(item.getLabel());
                }
            } else {
                // Submenu entries come from this menu's commands, so the submenu's focus index is
                // resolved here.
                ChoiceOption subItem = getCommands().getItem(submenu.getFocusedIndex());

                // goBack runs first so the popup has closed before the command handler runs.
                goBack();
                parent.getCommandListener().handleCommand(subItem.getLabel());
             }
        }

    }

    public void goBack() {
        // Clearing the submenu first means any later paint or key goes to the top level.
        submenu = null;
        parent.exitSelectMode();
    }

    protected void drawScrollBar(Painter painter) {
        // popup menus have no scroll bar
    }

    protected void drawBackground(Painter painter) {
        // Shifts up and left by the two-pixel bevel, so the fill lines up with (x, y).
        int left = x - 2;
        int top = y - 2;
        painter.drawImage(background, left, top, 0);
    }

    public void drawTitleBar(Painter painter, String Title) {
        // popup menus have no title bar
    }

    protected void drawSoftKeysWithLabels(Painter painter, String string, String string2, String string3, boolean b) {
        // popup menus draw no soft key labels
    }

    protected void onItemLongPress(int x, int y) {
        if (submenu == null) {
            super.onItemLongPress(x, y);
        } else {
            submenu.onItemLongPress(x, y);
        }
    }

    protected void onItemTouched(int x, int y) {
        if (submenu == null) {
            super.onItemTouched(x, y);
        } else {
            submenu.onItemTouched(x, y);
        }
    }

    public int toLocalX(int x) {
        if (submenu == null) {
            return x - this.x;
        } else {
            return x - submenu.x;
        }
    }

    public int toLocalY(int y) {
        if (submenu == null) {
            // Screen y minus the menu top and title band, plus contentTop; with y 100, menu y 40,
            // title 16 and contentTop 20, the result is 64.
            return y - this.y - titleHeight + contentTop;
        } else {
            return y - submenu.y - titleHeight + contentTop;
        }
    }

    public void addChildItem(ListItem item, int data, int format) {
        // A submenu hands added items to the popup it opened from, and each popup repeats this
        // until one whose parent is not a popup adds the item itself.
        if (this.parent instanceof PopupMenu) {
            this.parent.addChildItem(item, data, format);
        } else {
            super.addChildItem(item, data, format);
        }

    }

    public ListScreen2 getParent() {
        return this.parent;
    }

}
