/*
 * A vertical list screen that positions ListItems by pixel offset, paints a title bar, a content
 * area and a soft-key bar, and routes key and touch input. State shared by all screens is static:
 * the layout metrics set by layoutScreen, the current dialog and its FIFO queue, the overlay menu,
 * the long-press timer, the clock text and the shortcut help flag. Each item's y is its top
 * relative to contentTop, and scrolling moves every y, so insert, append and remove keep these
 * offsets, focusIndex and totalHeight in step. Input entering through dispatchKeyPress,
 * dispatchKeyRepeat, forwardScrollGesture, onDragEvent and handleDrag goes first to an open select
 * popup, then to the current dialog, and only then to this screen's own handlers. layoutScreen
 * should run before screens are built, because the constructor reads the static bottomBarHeight.
 */
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class ListScreen2
{
    /**
     * Listed in order and numbered from 1 by drawShortcutHelp.
     */
    public static String[] shortcutNames;
    private int screenId;

    /** Current time string (HH:MM) for status bars */
    public static String clockText;

    /** True when device is in landscape orientation (width > height) */
    public static boolean landscape;

    /**
     * Static, so one pending long-press task exists across all screens; onItemPress replaces it,
     * and cancelPressTimer drops it when a drag picks a direction or a gesture ends.
     */
    private static DelayedTask pressTimer;
    /**
     * Set by suppressNextTap and used up by the next tap that onPointerDragEnd would otherwise
     * deliver, whether to the overlay or to an item.
     */
    private static boolean skipNextTap;

    /** Pixel threshold for swipe direction detection (scales with screen height). */
    private static int swipeThreshold;

    /**
     * When true, moving focus past either end jumps to the other end; the constructor and
     * setWrapNavigation keep it false on platforms that use the system menu.
     */
    private boolean wrapFocus;
    protected boolean showLabels;
    protected String backLabel;
    protected String commandLabel;
    private boolean loading;
    protected boolean keyScrollEnabled;
    /**
     * Read from the platform in the static block; when true, the bottom and title bar backgrounds
     * are rendered once into images and reused until their size stops matching.
     */
    protected static final boolean cacheBackground;
    private static PixelImage cachedBackground;
    private static PixelImage cachedTitleBackground;
    protected String title;

    /** Layout dimensions computed by layoutScreen(). */
    public static int bottomBarHeight;
    public static int contentAreaHeight;
    public static int titleBarHeight;
    public static int bottomBarY;
    /**
     * Per-instance top of the content area in screen pixels; the constructor gives it the base
     * title bar height, which leaves out any extra height layoutScreen adds for a background
     * image.
     */
    public int contentTop;
    /**
     * Set only in the constructor here, from the static bottomBarHeight, so a later layoutScreen
     * call does not change it for screens that already exist.
     */
    public int viewportHeight;

    /**
     * Static, like overlay: one overlay menu covers whichever screen is shown, and while it is set
     * it takes scroll, tap, drag and key input ahead of the list.
     */
    protected static boolean overlayActive;
    protected static ItemMenu overlay;
    protected boolean selectMode;

    /** Scroll bar geometry. */
    public static int scrollBarWidth;
    protected static int scrollBarX;
    protected int scrollBarLength;
    protected int scrollBarY;

    protected ItemList defaultCommands;
    protected ItemList activeCommands;
    protected Vector menuItems;
    private PopupMenu popupMenu;
    /**
     * FIFO of dialogs waiting to be shown; showDialog and dismissDialog append to it and
     * advanceDialog takes from the front.
     */
    private static final Vector pendingDialogs;
    /**
     * The single dialog shown over every screen; null means none, and hasDialog, the soft key
     * labels and the input routing all test it.
     */
    private static ActionMenu currentDialog;
    private CommandTarget commandListener;
    /**
     * Items in display order; scrolling changes each item's y rather than keeping a separate
     * offset.
     */
    protected final Vector items;
    /**
     * Index of the focused item, or -1 when nothing is focused.
     */
    protected int focusIndex;
    /**
     * Sum of getHeight over the items, kept in step by appendItem, insertItem, remove and clear.
     */
    protected int totalHeight;
    protected int pendingOffset;
    /**
     * When non-null, the content layer paints these wrapped lines centered instead of the items.
     */
    protected TextLine[] textLines;
    protected static int loadingTextY;
    private boolean scrollBarVisible;
    /**
     * Time of the last paintLayers call; shouldShowScrollBar waits until one second past it.
     */
    private long lastPaintTime;
    /**
     * -1 until the current gesture moves far enough for computeSwipeDirection to pick a direction;
     * reset when each drag ends.
     */
    private int dragDirection;
    private Hashtable properties;
    private static final int textWidthLimit;
    private static final boolean mirrorLayout;
    public static boolean shortcutHelpVisible;
    protected boolean shortcutsEnabled;

    /** Cached gradient colour arrays. */
    private static int[] titleGradient;
    private static int[] bodyGradient;

    protected ListScreen2 parentScreen;
    /**
     * +1 normally and -1 in a mirrored layout; it sets which way the title bar icons step from
     * textOriginX.
     */
    private static final int textDirection;
    private static final int textAnchorFlags;
    private static int textOriginX;

    /**
     * Passing DisplayBase2's own size keeps the parameters equal to the values layoutScreen reads
     * directly for bottomBarY and the image scaling.
     */
    public static void layoutForScreenSize()
    {
        layoutScreen(DisplayBase2.screenWidth, DisplayBase2.screenHeight);
    }

    /**
     * Replaces the painted content with centered wrapped text; null clears it, so paintLayers
     * draws the items again.
     */
    public void setTextContent(String text)
    {
        if (text == null)
        {
            textLines = null;
            return;
        }
        // Newlines become two spaces before the split, so both a line break and a double space
        // start a new wrapped paragraph.
        String[] lines = StringUtil.split(StringUtil.replace(text, "\n", "  "), "  ");
        Vector wrapped = new Vector(lines.length);
        for (int i = 0; i < lines.length; i++)
        {
            TextLine[] parsed = TextLine.wrapTextWidth(lines[i], ThemeManager.getPlainStyle(), 2, false, true);
            for (int j = 0; j < parsed.length; j++)
            {
                wrapped.addElement(parsed[j]);
            }
        }
        textLines = new TextLine[wrapped.size()];
        wrapped.copyInto(textLines);
    }

    /**
     * Computes the layout shared by all screens: swipe threshold, scroll bar column, title and
     * bottom bar heights, content height, loading text row, orientation and the two scroll bar
     * gradients.
     */
    public static final void layoutScreen(int screenWidth, int screenHeight)
    {
        swipeThreshold = StringUtil.percentOf(screenHeight, 1);
        scrollBarX = screenWidth - scrollBarWidth - 0;

        // The title bar fits the taller of an icon and a line of the default font, plus one pixel
        // above and one below.
        int textHeight = Math.max(ThemeManager.getIconSpan(),
            ThemeManager.getDefaultStyle().getHeight());
        titleBarHeight = 1 + textHeight + 1 + 0;

        // A background image can only enlarge the title bar; the theme image is then replaced by
        // its scaled copy, so a later call rescales that copy.
        if (ThemeManager.backgroundImage != null)
        {
            titleBarHeight =
                Math.max(titleBarHeight, ThemeManager.backgroundImage.getHeight());
            ThemeManager.backgroundImage =
                StringUtil.scaleImage(ThemeManager.backgroundImage,
                                                            DisplayBase2.screenWidth, titleBarHeight, false);
        }
        // Example: a text style 15 pixels high gives a bottom bar of 2 + 15 + 1 = 18, unless a
        // taller header image raises it.
        bottomBarHeight = 2 + ThemeManager.getTextStyle().getHeight() +
            1;
        if (ThemeManager.headerImage != null)
        {
            bottomBarHeight =
                Math.max(bottomBarHeight, ThemeManager.headerImage.getHeight());
            ThemeManager.headerImage =
                StringUtil.scaleImage(ThemeManager.headerImage,
                                                         DisplayBase2.screenWidth, bottomBarHeight, true);
        }
        // bottomBarY reads DisplayBase2.screenHeight rather than the parameter, so it lines up
        // with contentAreaHeight only when the two sizes agree.
        bottomBarY = DisplayBase2.screenHeight - bottomBarHeight;
        contentAreaHeight = screenHeight - bottomBarHeight - titleBarHeight;
        loadingTextY = contentAreaHeight >> 1;
        landscape = screenWidth > screenHeight;
        
        // Mirrored layouts start the title icons at the right edge.
        textOriginX = ListScreen2.mirrorLayout ? (screenWidth - 1) : 0;
        // Each gradient holds one colour per scroll bar column; drawScrollBar reads titleGradient.
        bodyGradient = new int[scrollBarWidth];
        titleGradient = new int[scrollBarWidth];
        fillGradient(titleGradient, ThemeManager.getSelectColor(), ThemeManager.getPressColor());
        fillGradient(bodyGradient, ThemeManager.getDividerColor(), ThemeManager.getHoverColor());
        
        // An open overlay is resized to the new size so it keeps its place after a rotation.
        if (overlayActive && overlay != null)
        {
            overlay.resize(screenWidth, screenHeight);
        }
    }

    /**
     * Hands the text to the login screen after updating DeviceInfo's stage field, then sets the
     * server connection's state.
     */
    public static void showErrorMessage(String text)
    {
        DeviceInfo.setStageField(6);
        LoginScreen.getInstance().setErrorMessage(text);
        ServerConnection.getInstance().setState(8);
    }

    /**
     * Builds a screen with id 17 offering three CheckItems whose commands go to the shared
     * AppCommandHandler; each item is also stored as a property under its label, and the caller
     * becomes the parent so Back returns to it.
     */
    public static void showPresenceMenu(ListScreen2 caller)
    {
        CheckItem onlineItem = new CheckItem("Online", "Change", 30, AppCommandHandler.getInstance());
        CheckItem awayItem = new CheckItem("Away", "Change", 36, AppCommandHandler.getInstance());
        CheckItem invisItem = new CheckItem("Appear Offline", "Change", 4030, AppCommandHandler.getInstance());
        ListScreen2 screen = new ListScreen2("Update Presence", 17);
        TextItem2.create("Change your presence:", screen);
        screen.addItemWithLabel(onlineItem, "Online");
        screen.addItemWithLabel(awayItem, "Away");
        screen.addItemWithLabel(invisItem, "Appear Offline");
        screen.setParentScreen(caller);
        screen.showScreen();
    }

    /**
     * Picks a timed message from the connection state and error code; only state 4 looks at the
     * error code, while state 1 and every other state show the connecting message.
     */
    public static void showConnectionStatus()
    {
        int state = ServerConnection.getInstance().getConnectionState();
        int reason = ServerConnection.getInstance().getConnectionError();
        switch (state)
        {
            case 1:
                showTimedMessage("Connecting",
                    "2go is connecting.\nPlease try again later.", 31);
                break;
            case 4:
                switch (reason)
                {
                    // Error 0 shows the cannot-connect text only when the connection's own state
                    // is 10; otherwise it is reported as still logging in.
                    case 0:
                        if (ServerConnection.getInstance().getState() == 10)
                        {
                            showTimedMessage("Cannot connect",
                                "2go cannot connect.\nPossible reasons:\n - Offline mode.", 6);
                        }
                        else
                        {
                            showTimedMessage("Logging in",
                                "2go is connecting.\nPlease try again later.", 31);
                        }
                        break;
                    case 1:
                        showTimedMessage("Cannot connect",
                            "2go cannot connect.\nPlease turn on your phone's network or Wifi and try again.", 6);
                        break;
                    case 2:
                        showTimedMessage("Cannot connect",
                            "2go cannot connect.\nYou must allow 2go network access to send and receive messages.", 6);
                        break;
                    case 3:
                        showTimedMessage("Cannot connect",
                            "2go cannot connect.\nPossible reasons:\n - Out of airtime\n - Incorrect settings.", 6);
                        break;
                    // Errors 3 and 4 share the same text.
                    case 4:
                        showTimedMessage("Cannot connect",
                            "2go cannot connect.\nPossible reasons:\n - Out of airtime\n - Incorrect settings.", 6);
                        break;
                    default:
                        showTimedMessage("Logging in",
                            "2go is connecting.\nPlease try again later.", 31);
                }
                break;
            default:
                showTimedMessage("Logging in",
                    "2go is connecting.\nPlease try again later.", 31);
        }
    }

    /**
     * The NavigationForm goes through showDialog, so it follows the same queueing rules as any
     * other ActionMenu.
     */
    public static void showOfflineError()
    {
        showDialog(new NavigationForm(null, "2go",
            "2go cannot connect.\nPlease check your phone's network settings and try again.", 6, 1));
    }

    public ListScreen2()
    {
        this("");
    }

    public ListScreen2(String s)
    {
        // Focus wrapping is off on platforms that use the system menu, and setWrapNavigation
        // cannot turn it back on there.
        wrapFocus = !AppServices.getPlatform().usesSystemMenu();
        backLabel = "";
        keyScrollEnabled = true;
        // Item storage grows five slots at a time; focusIndex -1 and dragDirection -1 mark no
        // focus and no gesture yet.
        items = new Vector(5, 5);
        focusIndex = -1;
        scrollBarVisible = true;
        dragDirection = -1;
        shortcutsEnabled = true;

        title = s;
        // The same sum as the base title bar height in layoutScreen; viewportHeight then fills the
        // space down to the bottom bar.
        contentTop = 1 + Math.max(ThemeManager.getIconSpan(), ThemeManager.getDefaultStyle().getHeight()) + 1 + 0;
        viewportHeight = DisplayBase2.screenHeight - bottomBarHeight - contentTop - 0;
    }

    public ListScreen2(String s, int screenId)
    {
        this(s);
        this.screenId = screenId;
    }

    public void setTitle(String title)
    {
        // Null or empty titles are ignored, so the old title stays.
        if (StringUtil.isEmpty(title))
        {
            return;
        }
        this.title = title;
        requestTitleRedraw();
    }

    public String getTitle()
    {
        return title;
    }

    private final void ensureMenuItems()
    {
        if (menuItems != null)
        {
            return;
        }
        menuItems = new Vector(1);
    }

    /**
     * Labels are unique, so adding a label already present does nothing; updateCommands uses these
     * entries only when neither the focused item nor the default commands supply commands.
     */
    public void addMenuItem(String label)
    {
        ensureMenuItems();
        if (findMenuItem(label) != null)
        {
            return;
        }
        menuItems.addElement(new ChoiceOption(label));
    }

    /**
     * Separators are not checked for duplicates, so several can be added.
     */
    public void addSeparatorItem()
    {
        ensureMenuItems();
        menuItems.addElement(ChoiceOption.SEPARATOR);
    }

    public void removeMenuItem(String label)
    {
        if (menuItems == null)
        {
            return;
        }
        ChoiceOption item = findMenuItem(label);
        if (item != null)
        {
            menuItems.removeElement(item);
        }
    }

    private ChoiceOption findMenuItem(String label)
    {
        if (menuItems == null)
        {
            return null;
        }
        for (int i = 0; i < menuItems.size(); i++)
        {
            ChoiceOption item = (ChoiceOption)menuItems.elementAt(i);
            if (item.getLabel().equals(label))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Dropping the vector instead of emptying it makes updateCommands yield no commands when
     * nothing else provides them.
     */
    public void clearMenuItems()
    {
        menuItems = null;
    }

    /**
     * Draw the left, right and optional centered soft key labels.
     */
    protected static final void drawBarLabels(Painter g, String left,
        String right, String centerText, boolean showClock)
    {
        // The one-pixel downward translation stays on g after return; the layers painted next in
        // paintLayers reset the translation first.
        g.translate(0, 1);
        g.setFont(ThemeManager.getTextStyle());
        g.setColor(ThemeManager.getFrameColor());
        if (left != null)
        {
            g.drawString(left, 1, 1, 20);
        }
        // Center text wins; the clock is drawn only when no center text is given and showClock is
        // set.
        if (centerText != null)
        {
            g.drawString(centerText, DisplayBase2.halfWidth, 1, 17);
        }
        else if (showClock)
        {
            g.drawString(clockText, DisplayBase2.halfWidth, 1, 17);
        }
        if (right != null)
        {
            g.drawString(right, DisplayBase2.screenWidth - 1, 1,
                24);
        }
    }

    /**
     * Chooses labels in priority order: none while loading, the dialog's own, a focused text
     * input's hint on the left with its left soft key label on the right, then the plain labels
     * when no commands exist.
     */
    protected void drawBottomBar(Painter g)
    {
        if (loading)
        {
            drawSoftKeys(g, null, null);
            return;
        }
        // In select mode the right key reads Cancel; otherwise it shows backLabel, not
        // getRightLabel.
        String backText = selectMode ? "Cancel" :
            (hasDialog() ? (String)null : backLabel);
        if (hasDialog())
        {
            drawSoftKeysWithLabels(g, currentDialog.getLeftLabel(),
                currentDialog.getRightLabel(), (String)null, false);
            return;
        }
        if (getCurrentItem() instanceof TextInputHandler)
        {
            TextInputHandler input = (TextInputHandler)getCurrentItem();
            drawSoftKeys(g, input.getHint(),
                input.getLeftSoftKey());
            return;
        }
        if (activeCommands == null)
        {
            drawSoftKeys(g, getLeftLabel(), getRightLabel());
            return;
        }
        // showLabels decides whether the clock appears between the two labels.
        drawSoftKeysWithLabels(g, getLeftLabel(), backText, (String)null, showLabels);
    }

    /**
     * Priority: select mode, dialog, overlay, an explicit commandLabel, the focused item's label,
     * then the title of the active command list; null when none applies, and no left label is
     * drawn.
     */
    public String getLeftLabel()
    {
        if (selectMode)
        {
            return "Select";
        }
        if (hasDialog())
        {
            return currentDialog.getLeftLabel();
        }
        if (overlayActive)
        {
            return "Add";
        }
        if (commandLabel != null)
        {
            return commandLabel;
        }
        ListItem current = getCurrentItem();
        if (current != null && current.getLabel() != null)
        {
            return current.getLabel();
        }
        if (activeCommands != null && !activeCommands.isEmpty())
        {
            return activeCommands.getTitle();
        }
        return null;
    }
    
    protected final void drawSoftKeys(Painter g, String left, String right)
    {
        drawSoftKeysWithLabels(g, left, right, (String)null, false);
    }

    /**
     * With caching on, the image is rebuilt whenever it is missing or its size differs from the
     * screen width and bottomBarHeight, as after layoutScreen or releaseCaches.
     */
    public static final void drawBarBackgroundAndLabels(Painter g, String left, String right, String center, boolean showClock)
    {
        if (cacheBackground)
        {
            if (cachedBackground == null ||
                cachedBackground.getWidth() != DisplayBase2.screenWidth ||
                cachedBackground.getHeight() != bottomBarHeight)
            {
                cachedBackground =
                    AppServices.createBlankImage(DisplayBase2.screenWidth, bottomBarHeight);
                drawTopBarBackground(cachedBackground.getPainter());
            }
            g.drawImage(cachedBackground, 0, 0, 0);
        }
        else
        {
            drawTopBarBackground(g);
        }
        drawBarLabels(g, left, right, center, showClock);
    }

    /**
     * Paints the bottom bar's background: two vertical gradients and a white line across the top
     * row.
     */
    private static final void drawTopBarBackground(Painter g)
    {
        StringUtil.fillGradientRect(g, 0, 0, DisplayBase2.screenWidth,
                                       bottomBarHeight >> 1, ThemeManager.getMutedAltColor(),
                                       ThemeManager.getMutedBorderColor());
        // The lower half is one row taller so odd heights are covered; with bottomBarHeight 21 the
        // halves are 10 rows from row 0 and 11 rows from row 10, filling rows 0 to 20.
        StringUtil.fillGradientRect(g, 0, bottomBarHeight >> 1,
                                       DisplayBase2.screenWidth,
                                       (bottomBarHeight >> 1) + 1,
                                       ThemeManager.getMutedColor(), ThemeManager.getMutedIconColor());
        g.setColor(ThemeManager.getWhite());
        g.drawLine(0, 0, DisplayBase2.screenWidth, 0);
    }

    /**
     * The popup opens only when there are commands to show; the redraw requests bits 4 and 32.
     */
    public void startSelectMode()
    {
        if (activeCommands == null || activeCommands.isEmpty())
        {
            return;
        }
        popupMenu = new PopupMenu(this);
        selectMode = true;
        requestCommandsRedraw();
    }

    protected static final void refreshDialog()
    {
        advanceDialog();
    }

    /**
     * Replaces the current dialog with the next queued one, which is null when the queue is empty
     * and so hides the dialog.
     */
    private static final void advanceDialog()
    {
        currentDialog = pollPendingDialog();
        AppServices.getScreen().notifyMain();
    }

    private static final ActionMenu pollPendingDialog()
    {
        if (pendingDialogs.isEmpty())
        {
            return null;
        }
        // Taken from the front, so dialogs appear in the order they were queued.
        ActionMenu next = (ActionMenu)pendingDialogs.firstElement();
        pendingDialogs.removeElement(next);
        return next;
    }

    private static final void queueDialog(ActionMenu dialog)
    {
        pendingDialogs.addElement(dialog);
    }

    public static final void showMessage(String title,
        String message)
    {
        showTimedMessage(title, message, -1);
    }

    public static final void showTimedMessage(String title,
        String message, int timeout)
    {
        showDialog(new ActionMenu(title,
                                                   message, timeout));
    }

    /**
     * The overlay is closed first; the dialog waits in the queue while another is up or while the
     * current screen reports it is not dismissable, and comes out later through advanceDialog or
     * showScreen.
     */
    public static final void showDialog(ActionMenu dialog)
    {
        if (overlayActive)
        {
            clearOverlay();
        }
        if (AppServices.getScreen().getCurrentScreen() != null &&
            !AppServices.getScreen().getCurrentScreen()
            .isDismissable())
        {
            queueDialog(dialog);
            return;
        }
        if (hasDialog())
        {
            queueDialog(dialog);
            return;
        }
        currentDialog = dialog;
        AppServices.getScreen().notifyMain();
    }

    public static boolean hasDialog()
    {
        return currentDialog != null;
    }

    public static boolean isOverlayActive()
    {
        return overlayActive;
    }

    public static ItemMenu getOverlay()
    {
        return overlay;
    }

    /**
     * A screen that returns false makes new dialogs wait in the queue and, in showScreen, sends a
     * showing dialog back into it.
     */
    protected boolean isDismissable()
    {
        return true;
    }

    public ListItem getCurrentItem()
    {
        return getItem(focusIndex);
    }

    /**
     * Out-of-range indexes, including the -1 of no focus, give null rather than an exception.
     */
    public ListItem getItem(int index)
    {
        if (index < 0 || index >= size())
        {
            return null;
        }
        return (ListItem)items.elementAt(index);
    }

    /**
     * Thumb length is the viewport's share of the content height, worked in percent. Example:
     * viewport 200 and content 800 give 25 percent, then 25 * 200 / 100 = 50 pixels; results below
     * 10 are raised to 10, and content that fits sets 0, which hides the bar.
     */
    protected void updateScrollBar()
    {
        // With no recorded height the previous length is kept.
        if (totalHeight == 0)
        {
            return;
        }
        int contentHeight = getContentHeight();
        if (contentHeight <= viewportHeight)
        {
            scrollBarLength = 0;
            return;
        }
        scrollBarLength = (viewportHeight * 100) / contentHeight;
        scrollBarLength = (scrollBarLength * viewportHeight) / 100;
        if (scrollBarLength < 10)
        {
            scrollBarLength = 10;
        }
    }

    /**
     * Places the thumb in proportion to index among the items. Example: index 3 of 11 items gives
     * 3 * 100 / 10 = 30 percent, and with viewport 200 and thumb 50 the top is 30 * 150 / 100 =
     * 45.
     */
    protected void updateScrollPosition(int index)
    {
        if (items.isEmpty())
        {
            scrollBarY = 0;
            scrollBarLength = 0;
            scrollBarVisible = false;
            return;
        }
        updateScrollBar();
        if (scrollBarLength == 0)
        {
            scrollBarY = 0;
            scrollBarVisible = false;
            return;
        }
        scrollBarVisible = true;
        // A single item would divide by zero below, so the thumb stays at the top.
        if (size() == 1)
        {
            scrollBarY = 0;
            return;
        }
        scrollBarY = (index * 100) / (size() - 1);
        scrollBarY = (scrollBarY * (viewportHeight - scrollBarLength)) / 100;
    }

    /**
     * The focused item may draw taller than its listed height, so its getHeight share is swapped
     * for getDisplayHeight.
     */
    private int getContentHeight()
    {
        ListItem current = getItem(focusIndex);
        if (current == null)
        {
            return totalHeight;
        }
        return totalHeight - current.getHeight() +
            current.getDisplayHeight();
    }

    protected void onEmptyAreaTouch(int x, int y)
    {
    }

    /**
     * A tap in the bottom bar is matched against each label's width plus 20 pixels of slack from
     * its edge; near the left label it sends cursorWidth as a key, near the right one the
     * platform's system menu key or cursorHeight.
     */
    protected void handleSoftKeyPress(int x, int y)
    {
        // A popup has no labels of its own, so its parent's commandLabel and backLabel are
        // measured.
        if (this instanceof PopupMenu)
        {
            String left =
                ((PopupMenu)this).getParent()
                .commandLabel;
            String right =
                ((ListScreen2)((PopupMenu)this)
                                                                   .getParent()).backLabel;

            if (left != null &&
                x < ThemeManager.getTextStyle()
                .stringWidth(left) + 20)
            {
                handleKeyEvent(DisplayBase.cursorWidth, 0);
            }
            else if (right != null &&
                x > DisplayBase2.screenWidth -
                (ThemeManager.getTextStyle()
                 .stringWidth(right) + 20))
            {
                if (AppServices.getPlatform().usesSystemMenu())
                    handleKeyEvent(AppServices.getPlatform()
                        .getSystemMenuKey(), 0);
                else
                    handleKeyEvent(DisplayBase.cursorHeight, 0);
            }
        }
        else
        {
            String left = getLeftLabel();
            String right = getRightLabel();
            if (left != null &&
                x < ThemeManager.getTextStyle()
                .stringWidth(left) + 20)
            {
                handleKeyEvent(DisplayBase.cursorWidth, 0);
            }
            else if (right != null &&
                x > DisplayBase2.screenWidth -
                (ThemeManager.getTextStyle()
                 .stringWidth(right) + 20))
            {
                if (AppServices.getPlatform().usesSystemMenu())
                    handleKeyEvent(AppServices.getPlatform()
                        .getSystemMenuKey(), 0);
                else
                    handleKeyEvent(DisplayBase.cursorHeight, 0);
            }
        }
    }

    /**
     * Focuses the pressed item and creates a DelayedTask for AppEvent.itemEvent with a 700 ms
     * value; any earlier task is cancelled first, and OptionItem presses create none.
     */
    protected void onItemPress(ListItem item, int x, int y)
    {
        if (!item.isFocused())
        {
            focusItem(item);
        }
        cancelPressTimer();
        if (item instanceof OptionItem)
        {
            return;
        }
        pressTimer = new DelayedTask(
            AppEvent.itemEvent(item), 700L);
    }

    /**
     * Interactive items receive the tap point through onResize; other items are handled as a
     * cursorWidth key with backKeyCode as the action.
     */
    public void routeItemPointer(ListItem item, int x, int y)
    {
        if (item.isInteractive())
        {
            item.onResize(x, y);
        }
        else
        {
            handleKeyEvent(DisplayBase.cursorWidth, DisplayBase.backKeyCode);
        }
    }

    protected void onItemTouched(int x, int y)
    {
        ListItem touched = findItemAt(x, y);
        if (touched != null)
        {
            routeItemPointer(touched, x, y);
        }
    }

    protected void onItemLongPress(int x, int y)
    {
        ListItem target = findItemAt(x, y);
        if (target != null)
        {
            onItemPress(target, x, y);
        }
    }

    /**
     * y is a screen coordinate, so each item's top is offset by contentTop; bottoms are inclusive,
     * so a pixel on the border between two items goes to the upper one.
     */
    private ListItem findItemAt(int x, int y)
    {
        for (int i = 0; i < size(); i++)
        {
            ListItem item = (ListItem)items.elementAt(i);
            int top = item.y + contentTop;
            int bottom = top + item.getCurrentHeight();
            if (y >= top && y <= bottom)
            {
                return item;
            }
        }
        return null;
    }

    private void cancelPressTimer()
    {
        if (pressTimer != null)
        {
            pressTimer.cancel();
            pressTimer = null;
        }
    }

    /**
     * Drives live scrolling during a drag: the first movement past the threshold fixes
     * dragDirection and cancels the long-press timer, then an overlay takes the movement, or a
     * vertical drag moves every item by the finger's step, limited near the ends and around the
     * focused item.
     */
    public void handleScrollGesture(int startX, int startY, int prevX,
        int prevY, int curX, int curY, int deltaX, int deltaY)
    {
        int dx = curX - startX;
        int dy = curY - startY;
        // Compares with the previous point, not the start, so direction of travel can reverse
        // within one drag.
        int movingUp = curY < prevY ? 1 : 0;
        int movingDown = movingUp == 0 ? 1 : 0;

        if (dragDirection == -1)
        {
            int dir = computeSwipeDirection(dx, dy, deltaX, deltaY);
            if (dir != -1)
            {
                dragDirection = dir;
                cancelPressTimer();
            }
        }

        if (overlayActive && overlay != null)
        {
            overlay.handleScroll(startX, startY, prevX, prevY,
                curX, curY);
            requestCommandRedraw();
            return;
        }
        if (size() == 0 || dragDirection == -1 || dy == 0)
        {
            return;
        }

        switch (dragDirection)
        {
            case 2:
            case 3:
                // Movement back past the starting point, against the fixed direction, is ignored.
                if (dragDirection == 3 && startY <= curY ||
                    dragDirection == 2 && startY >= curY)
                {
                    return;
                }

                // Positive when the finger moves up; shiftAllItems subtracts it from every y, so
                // the content follows the finger.
                int scrollDy = prevY - curY;
                boolean snapToSelection = true;

                ListItem lastItem = getItem(size() - 1);
                int firstY = getItem(0).y;
                int lastY = lastItem.y;

                // Amount dragged past the end while the last item is on screen
                int overscroll = 0;
                // Positive in both directions of travel: moving up takes scrollDy, moving down its
                // negation.
                if (movingUp != 0)
                {
                    if (lastItem.isVisibleOnScreen())
                        overscroll = scrollDy;
                }
                else if (lastItem.isVisibleOnScreen())
                {
                    overscroll = -scrollDy;
                }

                if (overscroll != 0)
                {
                    // quarter is a quarter of the screen height; a pull is stopped once the first
                    // item sits lower than it, or once the last item ends above viewportHeight
                    // minus it.
                    int quarter = DisplayBase2.screenHeight >> 2;
                    int limited;
                    if (dragDirection == 2)
                    {
                        if (firstY > quarter)
                        {
                            limited = 0;
                        }
                        else
                        {
                            // For downward drags the distance is how far the first item sits below
                            // the top; for upward drags it is the gap left under the last item.
                            limited = limitOverscroll(overscroll, quarter, firstY);
                        }
                    }
                    else if (lastY < viewportHeight - quarter)
                    {
                        limited = 0;
                    }
                    else
                    {
                        limited = limitOverscroll(overscroll, quarter,
                            viewportHeight - (lastY + lastItem.getCurrentHeight()));
                    }

                    // When the finger moves against the drag direction and is at or below the
                    // focused item's center, the limited amount is applied without snapping.
                    if (dragDirection == 2 && movingUp != 0 || dragDirection == 3 && movingDown != 0)
                    {
                        ListItem selected = getCurrentItem();
                        int selectedCenter = contentTop + selected.y + (selected.getDisplayHeight() >> 1);
                        if (curY < selectedCenter)
                        {
                            snapToSelection = true;
                        }
                        else
                        {
                            scrollDy = limited;
                            snapToSelection = false;
                        }
                    }
                    else
                    {
                        // Otherwise the limited amount is applied with a sign set by the drag
                        // direction, and dropped when it would push the first item below the
                        // quarter mark.
                        if (firstY + limited > quarter)
                        {
                            limited = 0;
                        }
                        scrollDy = limited * (dragDirection == 2 ? -1 : 1);
                        snapToSelection = false;
                    }
                }

                if (scrollDy == 0)
                {
                    return;
                }

                ListItem focusedItem = getCurrentItem();
                // Center of the focused item in screen coordinates, used both to snap and to
                // clamp.
                int itemCenter = contentTop + focusedItem.y + (focusedItem.getDisplayHeight() >> 1);

                // When snapping and the finger has passed the focused item's center in its
                // direction of travel, the step becomes the distance from the finger to that
                // center.
                if (snapToSelection &&
                    (movingDown != 0 && curY > itemCenter ||
                     movingUp != 0 && curY < itemCenter))
                {
                    scrollDy = itemCenter - curY;
                }

                // Clamps so the focused item stays in the viewport: moving up cannot lift its top
                // above 0, moving down cannot drop its bottom past viewportHeight. Example:
                // focused y 10 with a step of 25 gives topY -15, so the step becomes 10.
                if (movingUp != 0)
                {
                    int topY = focusedItem.y - scrollDy;
                    if (topY < 0)
                    {
                        scrollDy += topY;
                    }
                }
                else
                {
                    int bottomY = focusedItem.y + focusedItem.getDisplayHeight() - (viewportHeight + scrollDy);
                    if (bottomY > 0)
                    {
                        scrollDy += bottomY;
                    }
                }

                // The scroll bar follows the first item whose top is on screen.
                shiftAllItems(scrollDy);
                updateScrollPosition(findFirstVisibleIndex());
                requestListRedraw();
                break;
            default:
                break;
        }
    }

    /** Slows the overscroll down the further the list is already pulled. */
    private int limitOverscroll(int amount, int quarter, int distance)
    {
        // Zones are one sixteenth of the screen height wide. Example: height 320 gives quarter 80
        // and zones of 20; a distance of 45 is zone 45 / 20 + 1 = 3, capping the step at 2, while
        // zone 1 leaves the amount unchanged and zone 5 or more allows none.
        int zone = distance / (quarter >> 2) + 1;
        if (zone >= 2)
        {
            if (zone == 2)
            {
                amount = Math.min(amount, 4);
            }
            else if (zone == 3)
            {
                amount = Math.min(amount, 2);
            }
            else if (zone == 4)
            {
                amount = Math.min(amount, 1);
            }
            else
            {
                amount = 0;
            }
        }
        return amount;
    }

    /**
     * Returns the first item whose top is at or below the content top, or -1 when every item lies
     * above it.
     */
    private int findFirstVisibleIndex()
    {
        for (int i = 0; i < size(); i++)
        {
            if (getItem(i).y >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ends a gesture: clears the direction and timer, then dispatches by where it started and
     * ended. Title-area gestures go to onEmptyAreaTouch and bottom-bar ones to the soft keys; an
     * empty list or a move under the threshold counts as a tap, and a swipe settles the list so it
     * neither hangs below the top nor leaves a gap under its last item.
     */
    public void onPointerDragEnd(int startX, int startY, int curX, int curY)
    {
        dragDirection = -1;
        cancelPressTimer();

        if (startY < contentTop && curY < contentTop)
        {
            onEmptyAreaTouch(curX, curY);
        }
        else if (startY > bottomBarY &&
            curY > bottomBarY)
        {
            handleSoftKeyPress(curX, curY);
        }
        else if (size() == 0)
        {
            // An empty list treats any gesture as a tap at its start point.
            onItemTouched(startX, startY);
        }
        else if (overlayActive && overlay != null)
        {
            if (skipNextTap)
            {
                skipNextTap = false;
            }
            else
            {
                overlay.handleDrag(startX, startY, curX, curY);
            }
        }
        else
        {
            int absDx = Math.abs(curX - startX);
            int absDy = Math.abs(curY - startY);
            int dir = computeSwipeDirection(curX - startX, curY - startY,
                                                                  absDx, absDy);
            if (dir == -1)
            {
                if (skipNextTap)
                {
                    skipNextTap = false;
                }
                else
                {
                    onItemTouched(startX, startY);
                }
            }
            else
            {
                // Content taller than the space between the bars: the first item is pulled back to
                // the top if dragged below it, then any gap under the last item is closed.
                if (totalHeight > bottomBarY - contentTop)
                {
                    if (findFirstVisibleIndex() == 0)
                    {
                        ListItem first = getItem(0);
                        if (first.y > 0)
                        {
                            shiftAllItems(first.y);
                        }
                    }
                    ListItem last = getItem(size() - 1);
                    int lastHeight = last.getCurrentHeight();
                    int gap = viewportHeight -
                        (last.y + lastHeight);
                    if (gap > 0)
                    {
                        shiftAllItems(-gap);
                    }
                }
                else
                {
                    // Content that fits is aligned with its first item at the top;
                    // shiftAllItems(firstY) subtracts firstY from every y.
                    int firstY = getItem(0).y;
                    if (firstY != 0)
                    {
                        shiftAllItems(firstY);
                    }
                }

                // After settling, the scroll bar follows the focused index.
                updateScrollPosition(getFocusedIndex());
                requestListRedraw();
            }
        }
    }

    /**
     * Back appears only on screens with a parent, unless a dialog supplies its own label.
     */
    public String getRightLabel()
    {
        if (hasDialog())
        {
            return currentDialog.getRightLabel();
        }
        if (parentScreen == null)
        {
            return null;
        }
        return "Back";
    }

    /**
     * Maps a movement to a direction: -1 below the threshold, 0 or 1 for leftward or rightward
     * moves, 3 or 2 for upward or downward ones, with equal magnitudes counted as vertical.
     * Example: dx -30 and dy 10 past the threshold give 0; dx 5 and dy -5 give 3.
     */
    protected static int computeSwipeDirection(int dx, int dy,
        int absDx, int absDy)
    {
        // Both absolute values must be under the threshold for no direction; one axis past it is
        // enough.
        if (absDx < swipeThreshold && absDy < swipeThreshold)
        {
            return -1;
        }
        if (Math.abs(dx) > Math.abs(dy))
        {
            if (dx < 0)
            {
                return 0;
            }
            if (dx > 0)
            {
                return 1;
            }
        }
        else
        {
            if (dy < 0)
            {
                return 3;
            }
            if (dy > 0)
            {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Returns 4 for a press that stayed under the threshold on both axes, otherwise -1.
     */
    protected static int computeHoldDirection(int dx, int dy,
        int absDx, int absDy)
    {
        if (absDx < swipeThreshold && absDy < swipeThreshold)
        {
            return 4;
        }
        return -1;
    }

    /**
     * During a hold an overlay gets a tap; otherwise only points between contentTop and bottomBarY
     * count as a long press on an item.
     */
    protected void onPointerHeld(int x, int y)
    {
        if (overlayActive && overlay != null)
        {
            overlay.handleTap(x, y);
        }
        else if (y >= contentTop && y <= bottomBarY)
        {
            onItemLongPress(x, y);
        }
    }

    /**
     * Repeated keys go to the select popup, then the dialog, then this screen's handleKeyPress.
     */
    public void dispatchKeyRepeat(int keyCode, int direction)
    {
        if (selectMode)
        {
            popupMenu.handleKeyPress(keyCode, direction);
        }
        else if (hasDialog())
        {
            currentDialog.handleKeyPress(keyCode, direction);
        }
        else
        {
            handleKeyPress(keyCode, direction);
        }
    }

    /**
     * An open overlay receives every key through its pointerPressed; otherwise a direction key
     * with action 1 or 6 moves focus through handleSoftKey, and other keys reach a focused text
     * input as key-up events.
     */
    public void handleKeyPress(int keyCode, int action)
    {
        if (overlayActive && overlay != null)
        {
            overlay.pointerPressed(keyCode, action);
            return;
        }
        if (AppServices.getPlatform().isDirectionKey(keyCode, action) &&
            (action == 1 || action == 6))
        {
            handleSoftKey(action);
            return;
        }
        if (getCurrentItem() instanceof TextInputHandler)
        {
            TextInputHandler input = (TextInputHandler)getCurrentItem();
            input.handleKeyUp(keyCode, action);
        }
    }

    /**
     * Handling order: shortcut keys (skipped in select mode, while loading or with a focused text
     * input), the overlay, a focused text input, the loading gate, the jump keys, actions 1 to 6,
     * and finally commands.
     */
    public void handleKeyEvent(int keyCode, int action)
    {
        if (!selectMode && !isLoading() &&
            !(getCurrentItem() instanceof TextInputHandler) &&
            handleShortcut(keyCode))
        {
            return;
        }
        if (overlayActive && overlay != null)
        {
            overlay.pointerPressed(keyCode, action);
            return;
        }
        if (getCurrentItem() instanceof TextInputHandler)
        {
            TextInputHandler input = (TextInputHandler)getCurrentItem();
            if (AppServices.getPlatform().isDirectionKey(keyCode, action) &&
                (action == 1 || action == 6))
            {
                handleSoftKey(action);
                return;
            }
            if (input.handleKeyDown(keyCode, action))
            {
                return;
            }
        }
        // While loading only back keys and action 2 get through; goBack runs and handling then
        // continues with the checks below.
        if (loading)
        {
            if (!AppServices.getPlatform().isBackKey(keyCode, action) &&
                action != 2)
            {
                return;
            }
            goBack();
        }
        // Key codes 51 and 57 jump focus five items up or down, except on chat screens.
        if (keyCode == 51 &&
            !(this instanceof AbstractChatScreen))
        {
            moveFocusBy(-5, true);
            return;
        }
        if (keyCode == 57 &&
            !(this instanceof AbstractChatScreen))
        {
            moveFocusBy(5, false);
            return;
        }
        if (action >= 1 && action <= 6)
        {
            handleSoftKey(action);
            return;
        }
        handleCommandKey(keyCode, action);
    }

    /**
     * Actions 1 and 6 move focus to the previous or next item; 2 and 5 act as command keys only
     * when key scrolling is enabled here and supported by the platform.
     */
    protected void handleSoftKey(int key)
    {
        switch (key)
        {
            case 1:
                moveFocusUp();
                break;
            case 2:
                if (keyScrollEnabled &&
                    AppServices.getPlatform().supportsKeyScroll())
                    handleCommandKey(DisplayBase.cursorHeight, 0);
                break;
            case 5:
                if (keyScrollEnabled &&
                    AppServices.getPlatform().supportsKeyScroll())
                    handleCommandKey(-1,
                        DisplayBase.backKeyCode);
                break;
            case 6:
                moveFocusDown();
        }
    }

    /**
     * The select key depends on the command count: none does nothing; one goes to the listener, as
     * onSelect for a fire action or else as the command's title; more than one opens the select
     * popup when cursorWidth was pressed and a left label exists, or otherwise calls onSelect.
     */
    public void handleCommandKey(int keyCode, int action)
    {
        if (AppServices.getPlatform().isBackKey(
                keyCode, action))
        {
            handleBackKey();
            return;
        }
        if (AppServices.getPlatform().isSelectKey(
                keyCode, action))
        {
            if (activeCommands == null)
            {
                return;
            }
            if (activeCommands.size() == 1)
            {
                if (commandListener == null)
                {
                    return;
                }
                if (AppServices.getPlatform().isFireAction(
                        keyCode, action))
                {
                    commandListener.onSelect();
                }
                else
                {
                    commandListener
                        .handleCommand(activeCommands.getFirstTitle());
                }
                return;
            }
            if (activeCommands.size() > 1)
            {
                if (keyCode == DisplayBase.cursorWidth)
                {
                    if (getLeftLabel() != null)
                    {
                        startSelectMode();
                    }
                }
                else if (commandListener != null)
                {
                    // commandListener is null-checked on this path, as on the single-command
                    // path above.
                    commandListener.onSelect();
                }
                requestCommandRedraw();
            }
        }
    }

    /**
     * A focused text input whose left soft key reads Back goes back directly; otherwise an empty
     * backLabel does nothing, Back navigates to the parent, and any other label goes to the
     * listener as a command.
     */
    protected void handleBackKey()
    {
        if (getCurrentItem() instanceof TextInputHandler &&
            "Back".equals(((TextInputHandler)getCurrentItem())
            .getLeftSoftKey()))
        {
            goBack();
            return;
        }
        if (StringUtil.isEmpty(backLabel))
        {
            return;
        }
        if ("Back".equals(backLabel))
        {
            goBack();
            return;
        }
        if (commandListener != null)
        {
            commandListener.handleCommand(backLabel);
        }
    }

    protected int findFirstSelectable()
    {
        for (int i = 0; i < size(); i++)
        {
            ListItem item = (ListItem)items.elementAt(i);
            if (item.isTappable())
            {
                return i;
            }
        }
        return -1;
    }

    protected int findLastSelectable()
    {
        for (int i = size() - 1; i >= 0; i--)
        {
            ListItem item = (ListItem)items.elementAt(i);
            if (item.isTappable())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks forward to the next stopping point: a tappable item, an item crossing or below the
     * viewport's bottom edge, or the last item. Untappable items are skipped only while fully on
     * screen, so off-screen content is stepped onto and scrolled into view; past the end, focus
     * wraps to the top if enabled.
     */
    protected void moveFocusDown()
    {
        if (items.isEmpty())
        {
            return;
        }
        for (int i = focusIndex + 1; i < size(); i++)
        {
            ListItem item = (ListItem)items.elementAt(i);
            if (item.isTappable() ||
                (item.y < viewportHeight && item.y + item.getHeight() > viewportHeight) ||
                item.y >= viewportHeight || i == size() - 1)
            {
                setFocusIndex(i, false);
                return;
            }
        }
        wrapFocus(false);
    }

    /**
     * Mirrors moveFocusDown, stopping at index 0, a tappable item or one starting above the
     * viewport; without wrapping, an untappable but visible first item goes through
     * setFocusedItem, which can hand focus to a tappable one visible at the top.
     */
    protected void moveFocusUp()
    {
        if (items.isEmpty())
        {
            return;
        }
        for (int i = focusIndex - 1; i >= 0; i--)
        {
            ListItem item = getItem(i);
            if (i == 0 || item.isTappable() || item.y < 0)
            {
                if (!wrapFocus && i == 0 && !item.isTappable() &&
                    item.isVisibleOnScreen())
                {
                    setFocusedItem(0);
                    return;
                }
                setFocusIndex(i, true);
                return;
            }
        }
        wrapFocus(true);
    }

    /**
     * Does nothing when wrapping is off; otherwise it first focuses the far end, which scrolls the
     * list there, then moves to the last or first tappable item if one exists.
     */
    private void wrapFocus(boolean targetBottom)
    {
        if (!wrapFocus)
        {
            return;
        }
        int last;
        if (targetBottom)
        {
            setFocusIndex(size() - 1, true);
            last = findLastSelectable();
            if (last != -1)
            {
                setFocusIndex(last, true);
            }
        }
        else
        {
            setFocusIndex(0, false);
            last = findFirstSelectable();
            if (last != -1)
            {
                setFocusIndex(last, false);
            }
        }
    }

    public final void setCommandListener(CommandTarget target)
    {
        commandListener = target;
    }

    public final int size()
    {
        return items.size();
    }

    /**
     * Moves focus to targetIndex when it is in range and differs from the current one; the old
     * item gets onShow and the new one onFocus if tappable. At the first or last index it may wrap
     * or move to a tappable item visible at that end; in between, it looks one item ahead in the
     * direction of travel.
     */
    public final void setFocusIndex(int targetIndex, boolean directionUp)
    {
        if (targetIndex < 0 || items.isEmpty() ||
            targetIndex >= size() || targetIndex == focusIndex)
            return;

        ListItem current = getCurrentItem();
        if (current != null)
        {
            current.onShow();
        }

        focusIndex = targetIndex;
        current = getCurrentItem();
        boolean isFocusable = false;
        if (current.isTappable())
        {
            isFocusable = true;
            current.onFocus();
        }

        // directionUp makes the look-ahead item the previous index, otherwise the next.
        int i = directionUp ? targetIndex - 1 : targetIndex + 1;
        if (focusIndex == 0 || focusIndex == size() - 1)
        {
            // With wrapping on, a visible end item that cannot take focus goes to
            // wrapFocus(directionUp), which sends focus to the bottom when moving up and to the
            // top otherwise.
            if (wrapFocus && !isFocusable && current.isVisibleOnScreen())
            {
                wrapFocus(directionUp);
                return;
            }
            if (!wrapFocus)
            {
                int overlapIndex;
                if (focusIndex == 0)
                    overlapIndex = findVisibleFromTop();
                else
                    overlapIndex = findVisibleFromBottom();

                if (overlapIndex != -1)
                {
                    if (focusIndex != overlapIndex)
                    {
                        ((ListItem)items.elementAt(focusIndex)).onShow();
                        focusIndex = overlapIndex;
                        ((ListItem)items.elementAt(focusIndex)).onFocus();
                    }
                    // scrollIntoView is given the end item, not the one focus moved to, so the
                    // list still reaches its end.
                    scrollIntoView(current);
                }
                else
                {
                    scrollToIndex(focusIndex);
                }
            }
            else
            {
                scrollToIndex(focusIndex);
            }
            updateCommands();
            updateScrollIfShown();
            requestCommandRedraw();
            return;
        }

        // The look-ahead index is in range because both ends were handled above; scrolling it into
        // view shows the next item, and focus moves onto it when the target itself is not
        // tappable.
        current = (ListItem)items.elementAt(i);
        if (!current.isVisibleOnScreen())
        {
            scrollToIndex(i);
        }
        if (!isFocusable && current.isTappable())
        {
            focusIndex = i;
            current.onFocus();
        }
        updateCommands();
        updateScrollIfShown();
        requestCommandRedraw();
    }

    public final void focusItem(ListItem item)
    {
        // Items without a parent are ignored; an item from another list gives index -1, which
        // setFocusedItem treats as out of range.
        if (item == null || item.getParent() == null)
            return;
        int index = indexOfItem(item);
        setFocusedItem(index);
    }

    /**
     * Like setFocusIndex but scrolls for a jump: visible targets stay in place, hidden ones are
     * centered, and an untappable end item hands focus to a tappable one visible at that end.
     * Out-of-range indexes only refresh the commands, and the current index refocuses its item.
     */
    public final void setFocusedItem(int index)
    {
        if (index < 0 || items.isEmpty() ||
            index >= size())
        {
            updateCommands();
            return;
        }
        if (index == focusIndex)
        {
            ((ListItem)items.elementAt(index)).onFocus();
            updateCommands();
            scrollToTop();
            return;
        }
        if (focusIndex != -1)
        {
            ListItem old = getCurrentItem();
            if (old != null)
            {
                old.onShow();
            }
        }
        focusIndex = index;
        if (focusIndex == 0 || focusIndex == size() - 1)
        {
            ListItem current = getCurrentItem();
            scrollIntoView(current);
            if (current.isTappable())
            {
                current.onFocus();
            }
            else
            {
                int overlapIndex;
                if (focusIndex == 0)
                {
                    overlapIndex = findVisibleFromTop();
                }
                else
                    overlapIndex = findVisibleFromBottom();
                if (overlapIndex != -1)
                {
                    focusIndex = overlapIndex;
                    ((ListItem)items.elementAt(focusIndex)).onFocus();
                    scrollIntoView(current);
                }
            }
            updateCommands();
            updateScrollIfShown();
            requestCommandRedraw();
            return;
        }
        ListItem target = (ListItem)items
            .elementAt(focusIndex);
        if (target.isVisibleOnScreen())
        {
            if (target.isTappable())
            {
                target.onFocus();
            }
            scrollToTop();
        }
        else
        {
            scrollItemToCenter(target);
            if (target.isTappable())
            {
                target.onFocus();
            }
        }
        updateCommands();
        updateScrollIfShown();
        requestCommandRedraw();
    }

    /**
     * Scans down until an item starts at or below the viewport's bottom, returning the first
     * tappable item whose bottom, by cached height, is above it; -1 if none.
     */
    private int findVisibleFromTop()
    {
        for (int i = 0; i < size(); i++)
        {
            ListItem item = (ListItem)items.elementAt(i);
            if (item.y >= viewportHeight)
                break;
            if (item.isTappable() &&
                item.y + item.getCachedHeight() < viewportHeight)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans up from the last item until one starts above the viewport top, returning the first
     * tappable item met; -1 if none.
     */
    private int findVisibleFromBottom()
    {
        for (int i = size() - 1; i >= 0; i--)
        {
            ListItem item = (ListItem)items.elementAt(i);
            if (item.y < 0)
                break;
            if (item.isTappable() &&
                item.y + item.getCachedHeight() >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    public final void scrollToIndex(int index)
    {
        if (index < 0 || index >= size())
        {
            return;
        }
        scrollIntoView(
            (ListItem)items.elementAt(index));
    }

    /**
     * Shifts all items by the least amount that shows target: an item above the top moves to y 0,
     * and one overhanging the bottom rises until its bottom meets viewportHeight. Example: y -25
     * shifts every item down by 25.
     */
    public final void scrollIntoView(ListItem target)
    {
        int offset = target.y;
        if (offset < 0)
        {
            shiftAllItems(offset);
            return;
        }
        int overflow = getItemOverflow(target);
        if (overflow > 0)
        {
            shiftAllItems(overflow);
        }
    }

    /**
     * Centers item, then takes back any shift that would leave space above the first item or below
     * the last. offset is (viewportHeight - height) >> 1, since subtraction binds tighter than the
     * shift; viewport 200 and height 40 give 80.
     */
    private final void scrollItemToCenter(ListItem item)
    {
        int height = item.getCurrentHeight();
        int offset = viewportHeight - height >> 1;
        int pos = item.y;
        if (pos < 0)
        {
            // An item at y -30 shifts by -110, which adds 110 to every y and puts it at 80.
            shiftAllItems(pos - offset);
            pos = ((ListItem)items.elementAt(0)).y;
            if (pos > 0)
                shiftAllItems(pos);
            return;
        }
        int overflow = getItemOverflow(item);
        if (overflow > 0)
        {
            shiftAllItems(overflow + offset);
            ListItem last = (ListItem)items
                .elementAt(size() - 1);
            int diff = viewportHeight - last.y -
                last.getCurrentHeight();
            if (diff > 0)
            {
                shiftAllItems(-diff);
            }
        }
    }

    /**
     * Only content that fits the viewport is scrolled back to its first item; longer lists stay
     * where they are.
     */
    private final void scrollToTop()
    {
        if (totalHeight > viewportHeight)
        {
            return;
        }
        scrollToIndex(0);
    }

    /**
     * Positive when the item's bottom, at its current height, extends past viewportHeight.
     */
    protected int getItemOverflow(ListItem item)
    {
        return item.y + item.getCurrentHeight() -
            viewportHeight;
    }

    public final int indexOfItem(ListItem item)
    {
        for (int i = 0; i < size(); i++)
        {
            if ((ListItem)items.elementAt(i) == item)
            {
                return i;
            }
        }
        return -1;
    }

    public final void clear()
    {
        // If the command listener is one of the items, it is dropped together with them.
        for (int i = 0; i < items.size(); i++)
        {
            if ((ListItem)items.elementAt(i) == commandListener)
            {
                commandListener = null;
                break;
            }
        }
        items.removeAllElements();
        totalHeight = 0;
        focusIndex = -1;
        scrollBarLength = 0;
        scrollBarY = 0;
        scrollBarVisible = false;
        requestCommandRedraw();
    }

    /**
     * Inserts without moving the items at and after index: earlier items move up by the new item's
     * height, and the new item sits just above the one it pushes. Example: pushing an item at y
     * 100 with a 20 pixel item puts the new one at 80. Attached items are ignored, and an index
     * past the end appends.
     */
    public final void insertItem(ListItem item, int index)
    {
        if (item.isAttached())
        {
            return;
        }
        if (index > size() - 1)
        {
            appendItem(item);
            return;
        }
        int height = item.getHeight();
        ListItem push = (ListItem)items.elementAt(index);
        if (index > 0)
        {
            for (int i = index - 1; i >= 0; i--)
            {
                ((ListItem)items.elementAt(i)).y -= height;
            }
        }
        items.insertElementAt(item, index);
        item.setParent(this);
        item.y = push.y - height;
        totalHeight += height;
        // A shown list with no focus takes index 0, without an onFocus call.
        if (focusIndex == -1 && isShown())
        {
            focusIndex = 0;
            updateCommands();
            requestFocusRedraw();
        }
        else if (focusIndex != -1 && index <= focusIndex)
        {
            // An insert before or at the focused item keeps the same focused item by bumping its
            // index.
            focusIndex++;
        }
        updateScrollIfShown();
        requestListRedraw();
    }

    public void addItems(ListItem[] additems)
    {
        for (int i = 0; i < additems.length; i++)
            appendItem(additems[i]);
    }

    /**
     * Places item directly below the last one using its current height, so an expanded focused
     * item pushes it lower.
     */
    public void appendItem(ListItem item)
    {
        item.setParent(this);
        if (items.isEmpty())
        {
            item.y = 0;
        }
        else
        {
            ListItem last = (ListItem)items.lastElement();
            int lastHeight = last.getCurrentHeight();
            item.y = last.y + lastHeight;
        }
        items.addElement(item);
        // The first item appended to a shown, unfocused list takes focus.
        if (focusIndex == -1 && isShown())
        {
            focusIndex = 0;
            item.onFocus();
            updateCommands();
            requestFocusRedraw();
        }
        totalHeight += item.getHeight();
        // If item is the first tappable one and lies fully inside the viewport, focus moves to it;
        // with no tappable item, getItem(-1) gives null and the test fails.
        if (size() > 1 && item == getItem(findFirstSelectable()))
        {
            if (item.y >= 0 && getItemOverflow(item) <= 0)
            {
                focusItem(item);
            }
        }
        updateScrollIfShown();
        requestListRedraw();
    }

    /**
     * The label keys a Hashtable entry, so a null label throws NullPointerException.
     */
    public void addItemWithLabel(ListItem item, String label)
    {
        appendItem(item);
        setProperty(label, item);
    }

    /**
     * Moves the items after item by newY - oldY, through y -= oldY - newY. Example: oldY 20 and
     * newY 35 move later items down by 15; a focused item is then scrolled into view.
     */
    public void shiftItem(ListItem item, int oldY, int newY)
    {
        if (oldY == newY)
        {
            return;
        }
        shiftItemsAfter(item, oldY - newY);
        if (getCurrentItem() == item)
        {
            scrollIntoView(item);
        }
        updateScrollIfShown();
        requestListRedraw();
    }

    /**
     * Adds delta to the y of every item from index on.
     */
    protected final void shiftItemPositions(int index, int delta)
    {
        shiftItemsFromIndex(index, -delta);
    }

    protected final void shiftItemsAfter(ListItem pivot, int delta)
    {
        shiftItemsFromIndex(indexOfItem(pivot) + 1,
            delta);
    }

    /**
     * Subtracts delta from the y of every item from start on; a positive delta moves them up.
     */
    protected final void shiftItemsFromIndex(int start, int delta)
    {
        if (delta == 0)
        {
            return;
        }
        for (int i = start; i < size(); i++)
        {
            ((ListItem)items.elementAt(i)).y -= delta;
        }
    }

    public final void removeItem(ListItem item)
    {
        if (item == null || !item.isAttached())
        {
            return;
        }
        // The index is looked up before setParent clears the link.
        remove(indexOfItem(item));
        item.setParent(null);
    }

    /**
     * Removes the item at index and moves later items up by its current height, while totalHeight
     * drops by its listed height. Focus stays on the same item when that item survives; if the
     * focused item goes, the same index, clamped to the new last, names its replacement. Removing
     * the only item clears the list.
     */
    public final void remove(int index)
    {
        if (index >= size() || index < 0)
        {
            return;
        }
        if (size() == 1)
        {
            clear();
            return;
        }
        ListItem removed = getItem(index);
        boolean focusChanged = false;
        if (focusIndex == index)
        {
            focusChanged = true;
        }
        int pixelOffset = removed.getCurrentHeight();
        int itemHeight = removed.getHeight();
        totalHeight -= itemHeight;
        items.removeElementAt(index);
        if (focusChanged)
        {
            if (focusIndex >= size() - 1)
            {
                focusIndex = size() - 1;
            }
        }
        else if (focusIndex > index)
        {
            focusIndex--;
        }
        // Removing the last item leaves the rest in place.
        if (index != size())
        {
            shiftItemsFromIndex(index, pixelOffset);
        }
        if (focusChanged)
        {
            // Resetting focusIndex keeps setFocusedItem off its same-index path, so the
            // replacement gets onFocus and is scrolled like a fresh focus.
            int newFocus = focusIndex;
            focusIndex = -1;
            setFocusedItem(newFocus);
        }
        else
        {
            requestCommandRedraw();
        }
        ListItem first = (ListItem)items.elementAt(0);
        ListItem last = (ListItem)items
            .elementAt(size() - 1);
        int firstY = first.y;
        // The last item's display height counts only when it is focused.
        int lastDisplayHeight = focusIndex == size() - 1 ? last
            .getDisplayHeight() : last.getHeight();
        int deltaToMake = viewportHeight -
            (last.y + lastDisplayHeight);
        // If removal left a gap under the last item while the list is scrolled, content moves down
        // by the smaller of the gap and the hidden amount above. Example: first y -30 and a gap of
        // 50 shift everything down by 30.
        if (deltaToMake > 0 && firstY < 0)
        {
            int absFirst = Math.abs(firstY);
            int absDelta = Math.abs(deltaToMake);
            int minAbs = Math.min(absFirst, absDelta);
            shiftAllItems(-minAbs);
        }
        scrollBarVisible = true;
        updateScrollIfShown();
    }

    public void setDefaultCommands(ItemList commands)
    {
        defaultCommands = commands;
    }

    public ItemList getDefaultCommands()
    {
        return defaultCommands;
    }

    /**
     * Chooses commands by priority: the focused item's menu, a single command from its label, the
     * screen's default commands, then the menu items; null when none exists.
     */
    public void updateCommands()
    {
        activeCommands = null;
        ListItem item = getCurrentItem();
        if (item != null && item.hasMenu())
        {
            activeCommands = item.getMenu();
            return;
        }
        // An item that names its own soft key (its label) takes that one command.
        if (item != null && item.getLabel() != null)
        {
            Vector own = new Vector(1);
            own.addElement(new ChoiceOption(item.getLabel()));
            activeCommands = new ItemList(own);
            return;
        }
        if (defaultCommands != null)
        {
            activeCommands = defaultCommands;
            return;
        }
        if (menuItems != null)
        {
            activeCommands = new ItemList(menuItems);
        }
    }

    /**
     * A positive delta scrolls content up by subtracting it from every y.
     */
    protected void shiftAllItems(int delta)
    {
        int count = size();
        for (int i = 0; i < count; i++)
        {
            ((ListItem)items.elementAt(i)).y -= delta;
        }
    }

    protected String getLoadingText()
    {
        return "Loading...";
    }

    /**
     * Paints from the first item whose bottom is below the content top, translating to its y and
     * then stacking each item by the height it paints, with the focused item at its display
     * height; stops once the painted height reaches the viewport.
     */
    protected void drawItems(Painter g)
    {
        if (isLoading())
        {
            g.setFont(ThemeManager.getPlainStyle());
            g.setColor(ThemeManager.getDisabledColor());
            g.drawString(getLoadingText(), DisplayBase2.halfWidth,
                loadingTextY, 17);
            return;
        }

        final int itemCount = size();
        if (itemCount == 0)
        {
            return;
        }

        int drawnY = 0;
        boolean clipped = false;

        for (int i = 0; i < itemCount; i++)
        {
            ListItem item = (ListItem)items.elementAt(i);
            boolean focused = i == focusIndex;
            int h = focused ? item.getDisplayHeight() : item.getHeight();

            if (item.y + h > 0)
            {
                if (drawnY >= viewportHeight)
                {
                    break;
                }
                // Only the first visible item's own y is used; later items follow from the
                // accumulated heights.
                if (!clipped)
                {
                    clipped = true;
                    drawnY = item.y;
                    g.translate(0, drawnY);
                }

                item.paint(g, item.getWidth(), h, focused);
                g.translate(0, h);
                drawnY += h;
            }
        }
    }

    protected int getItemWidth()
    {
        return DisplayBase2.screenWidth;
    }

    protected final void drawIcon(Painter g, PixelImage icon)
    {
        // loadingTextY is the middle row of the content area, so the icon is centered there.
        g.drawImage(icon, DisplayBase2.halfWidth,
            loadingTextY, 3);
    }

    /**
     * Centers the block of lines vertically when it is shorter than the viewport, and each line
     * horizontally. Example: viewport 200 with 120 pixels of lines starts at (200 - 120) >> 1 =
     * 40.
     */
    private void drawCenteredLines(Painter g)
    {
        if (loading || textLines == null)
        {
            return;
        }
        int totalHeight = 0;
        int i = 0;
        for ( i = 0; i < textLines.length; i++)
        {
            totalHeight += textLines[i].getHeight();
        }
        int startY = 0;
        if (totalHeight < viewportHeight)
        {
            startY = viewportHeight - totalHeight >> 1;
        }
        g.translate(0, startY);
        g.setColor(ThemeManager.getDisabledColor());

        TextLine line = null;
        for ( i = 0; i < textLines.length; i++)
        {
            line = textLines[i];
            int x = DisplayBase2.screenWidth - line.getWidth() >>
                1;
            g.translate(x, 0);
            line.paint(g, DisplayBase2.screenWidth,
                line.getHeight(), true);
            // Undoes the horizontal offset and moves down one line.
            g.translate(-x, line.getHeight());
        }
    }

    /**
     * Paints the layers selected in layers: bit 2 the content and scroll bar, 1 the title, 4 the
     * bottom bar, 8 the smiley panel on chat screens. The select popup, dialog, overlay and
     * shortcut help follow in that order, so later ones appear on top.
     */
    public void paintLayers(Painter g, int layers)
    {
        lastPaintTime = System.currentTimeMillis();
        if ((layers & 2) == 2)
        {
            g.translate(0, contentTop);
            g.clipRect(0, 0, DisplayBase2.screenWidth,
                viewportHeight);
            drawBackground(g);
            if (textLines == null)
            {
                drawItems(g);
            }
            else
            {
                drawCenteredLines(g);
            }
            // Resetting after the items puts the scroll bar relative to the content top, however
            // far drawItems moved the origin.
            g.resetTranslation();
            g.translate(0, contentTop);
            if (scrollBarVisible && !loading &&
                scrollBarLength != 0)
            {
                drawScrollBar(g);
            }
        }
        if (title != null && (layers & 1) == 1)
        {
            g.resetTranslation();
            g.setClip(0, 0, DisplayBase2.screenWidth, contentTop);
            drawTitleBar(g, title);
        }
        if ((layers & 4) == 4)
        {
            g.resetTranslation();
            g.translate(-g.getTranslateX(), bottomBarY);
            g.setClip(0, 0, DisplayBase2.screenWidth,
                bottomBarHeight);
            drawBottomBar(g);
        }
        if ((layers &
                8) == 8 &&
            this instanceof AbstractChatScreen)
        {
            g.resetTranslation();
            g.resetClip();
            ((AbstractChatScreen)this).paintSmileyPanel(g);
        }
        if (selectMode)
        {
            g.resetTranslation();
            g.resetClip();
            popupMenu.paint(g);
        }
        if (hasDialog())
        {
            g.resetTranslation();
            g.resetClip();
            currentDialog.paint(g);
        }

        if (overlayActive && overlay != null)
        {
            g.resetTranslation();
            g.resetClip();
            overlay.paint(g);
        }

        if (shortcutHelpVisible)
        {
            drawShortcutHelp(g);
        }
    }

    /**
     * Reattaches every item to this screen and registers the Tickable items, and the screen itself
     * if Tickable, with StatusTicker; hideNotify undoes the registration.
     */
    public void showNotify()
    {
        for (int i = 0; i < size(); i++)
        {
            final ListItem item = getItem(i);
            item.setParent(this);
            if (item instanceof Tickable)
            {
                StatusTicker.addTicker((Tickable)item);
            }
        }
        if (this instanceof Tickable)
        {
            StatusTicker.addTicker((Tickable)this);
        }
    }

    public void hideNotify()
    {
        for (int i = 0; i < size(); i++)
        {
            ListItem item = getItem(i);
            if (item instanceof Tickable)
            {
                StatusTicker.removeTicker((Tickable)item);
            }
        }
        if (this instanceof Tickable)
        {
            StatusTicker.removeTicker((Tickable)this);
        }
    }

    protected int getItemY(int index)
    {
        return ((ListItem)items.elementAt(index)).y;
    }

    /**
     * requestRedraw and updateScrollIfShown act only when this is the display's current screen.
     */
    public final boolean isShown()
    {
        return AppServices.getScreen()
            .getCurrentScreen() == this;
    }

    /**
     * While loading, the content shows getLoadingText, the scroll bar and soft key labels are
     * hidden, and most keys are ignored.
     */
    public void setLoading(boolean loading)
    {
        if (this.loading == loading)
        {
            return;
        }
        this.loading = loading;
        requestFullRedraw();
    }

    public boolean isLoading()
    {
        return loading;
    }

    public void suppressNextTap()
    {
        skipNextTap = true;
    }

    public void requestRedraw(int bitmask)
    {
        // Requests from a screen that is not current are dropped; bits other than 1, 2, 4 and 8
        // are only passed on, as paintLayers tests no others.
        if (!isShown())
        {
            return;
        }
        AppServices.getScreen()
            .sendCommand(bitmask);
    }

    public void requestFullRedraw()
    {
        // 111 is 64 + 32 + 8 + 4 + 2 + 1, every bit the other request methods use.
        requestRedraw(111);
    }

    public void requestTitleRedraw()
    {
        requestRedraw(1);
    }

    public void requestBottomRedraw()
    {
        // Bits 1 and 2 select the title and content layers in paintLayers.
        requestRedraw(1 | 2);
    }

    public void requestListRedraw()
    {
        requestRedraw(2);
    }

    public void requestCommandRedraw()
    {
        requestRedraw(2 | 4);
    }

    public void requestFocusRedraw()
    {
        requestRedraw(4);
    }

    /**
     * Clamps the target into the list. Example: focus 2 with delta -5 gives -3, which becomes 0.
     */
    protected void moveFocusBy(int delta, boolean forward)
    {
        int target = focusIndex + delta;
        if (target >= size())
        {
            target = size() - 1;
        }
        else if (target < 0)
        {
            target = 0;
        }
        setFocusIndex(target, forward);
    }

    /**
     * Static, so the overlay shows over whichever screen is current until clearOverlay or a new
     * dialog removes it.
     */
    public static final void setOverlay(ItemMenu menu)
    {
        overlay = menu;
        overlayActive = true;
        AppServices.getScreen().notifyMain();
    }

    public static final void clearOverlay()
    {
        overlay = null;
        overlayActive = false;
        AppServices.getScreen().notifyMain();
    }

    /**
     * Low-memory hook: drops the cached bar backgrounds, which the next paint rebuilds.
     */
    public static final void releaseCaches()
    {
        cachedBackground = null;
        cachedTitleBackground = null;
    }

    /**
     * The first ancestor that is not a PopupMenu takes the child item into its own list.
     */
    public void addChildItem(ListItem item, int data, int format)
    {
        appendItem(item);
    }

    /**
     * The dialog goes back to the end of the queue instead of being discarded, so a later
     * advanceDialog shows it again.
     */
    public static final void dismissDialog()
    {
        if (!hasDialog())
            return;
        queueDialog(currentDialog);
        currentDialog = null;
        AppServices.getScreen().notifyMain();
    }

    public String toString()
    {
        return super.toString();
    }

    public Vector getMenuItems()
    {
        return menuItems;
    }

    public ItemList getCommands()
    {
        return activeCommands;
    }

    public CommandTarget getCommandListener()
    {
        return commandListener;
    }

    public String getBackLabel()
    {
        return backLabel;
    }

    public boolean isSelectMode()
    {
        return selectMode;
    }

    public void setScrollBarVisible(boolean visible)
    {
        // Unchanged values skip the redraw.
        if (scrollBarVisible == visible)
        {
            return;
        }
        scrollBarVisible = visible;
        requestListRedraw();
    }

    /**
     * True only when the bar is enabled and more than a second has passed since the last paint.
     */
    public boolean shouldShowScrollBar()
    {
        return scrollBarVisible &&
            System.currentTimeMillis() - lastPaintTime > 1000L;
    }

    public int getFocusedIndex()
    {
        return focusIndex;
    }

    public void requestLayoutRefresh()
    {
        requestRedraw(4 | 8);
    }

    public void requestStructureRedraw()
    {
        requestRedraw(2 | 4 | 8);
    }

    public void requestListOrFullRedraw()
    {
        if (this instanceof AbstractChatScreen)
        {
            requestRedraw(8);
            return;
        }
        requestRedraw(2);
    }

    public void requestCommandsRedraw()
    {
        requestRedraw(4 | 32);
    }

    public void requestDialogRedraw()
    {
        requestRedraw(4 | 64);
    }

    public void updateScrollIfShown()
    {
        if (isShown())
            updateScrollPosition(focusIndex);
    }

    /**
     * Focuses the first item if none is focused, rebuilds the commands and hands the screen to the
     * display. A showing dialog is queued again when this screen is not dismissable; with no
     * dialog up, the next queued one is taken.
     */
    public void showScreen()
    {
        onShow();
        if (size() > 0 && focusIndex == -1)
        {
            setFocusedItem(0);
        }
        updateCommands();
        AppServices.getScreen().showScreen(this);
        if (hasDialog())
        {
            if (!isDismissable())
                dismissDialog();
        }
        else
            advanceDialog();
    }

    public final void dispatchKeyPress(int keyCode, int action)
    {
        // Any key press with no popup and no dialog turns the scroll bar back on.
        if (!isSelectMode() && !hasDialog())
            setScrollBarVisible(true);
        if (selectMode)
        {
            popupMenu.handleKeyEvent(keyCode, action);
            return;
        }
        if (hasDialog())
        {
            currentDialog.handleKeyEvent(keyCode, action);
            return;
        }
        handleKeyEvent(keyCode, action);
    }

    public void exitSelectMode()
    {
        selectMode = false;
        popupMenu = null;
        requestFullRedraw();
    }

    /**
     * Scroll movement goes to the select popup or the dialog in screen coordinates, or else to
     * this screen.
     */
    public final void forwardScrollGesture(int startX, int startY, int prevX, int prevY,
        int curX, int curY, int absX, int absY)
    {
        if (selectMode)
        {
            popupMenu.handleScrollGesture(startX, startY, prevX, prevY,
                curX, curY, absX, absY);
            requestCommandsRedraw();
        }
        else if (hasDialog())
        {
            currentDialog.handleScrollGesture(startX, startY, prevX, prevY,
                curX, curY, absX, absY);
            requestDialogRedraw();
        }
        else
            handleScrollGesture(startX, startY, prevX, prevY,
                curX, curY, absX, absY);
    }

    /**
     * Drag ends reach the popup or dialog in their own coordinates when the gesture started at or
     * above bottomBarY; gestures starting below it keep screen coordinates, so soft key tests see
     * screen x.
     */
    public void onDragEvent(int startX, int startY, int curX, int curY)
    {
        if (selectMode)
        {
            if (startY <= bottomBarY)
            {
                startX = popupMenu.toLocalX(startX);
                startY = popupMenu.toLocalY(startY);
                curX = popupMenu.toLocalX(curX);
                curY = popupMenu.toLocalY(curY);
            }
            popupMenu.onPointerDragEnd(startX, startY, curX, curY);
            requestCommandsRedraw();
        }
        else if (hasDialog())
        {
            if (startY <= bottomBarY)
            {
                startX = currentDialog.toLocalX(startX);
                startY = currentDialog.toLocalY(startY);
                curX = currentDialog.toLocalX(curX);
                curY = currentDialog.toLocalY(curY);
            }
            currentDialog.onPointerDragEnd(startX, startY, curX, curY);
            requestDialogRedraw();
        }
        else
            onPointerDragEnd(startX, startY, curX, curY);
    }

    /**
     * A held pointer is converted to popup or dialog coordinates before being passed on.
     */
    public void handleDrag(int curX, int curY)
    {
        if (selectMode)
        {
            int localCurX = popupMenu.toLocalX(curX);
            int localCurY = popupMenu.toLocalY(curY);
            popupMenu.onPointerHeld(localCurX, localCurY);
            requestCommandsRedraw();
        }
        else if (hasDialog())
        {
            int localCurX = currentDialog.toLocalX(curX);
            int localCurY = currentDialog.toLocalY(curY);
            currentDialog.onPointerHeld(localCurX, localCurY);
            requestDialogRedraw();
        }
        else
        {
            onPointerHeld(curX, curY);
        }
    }

    /**
     * Builds the clock text from Calendar.HOUR_OF_DAY (11) and MINUTE (12), each passed through
     * StringUtil.padTwoDigits, and requests bit 4 only when a chat screen is showing.
     */
    public static void updateClockText()
    {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(11);
        int minute = cal.get(12);
        clockText = new StringBuffer().append(
                StringUtil.padTwoDigits(hour)).append(":").append(
                StringUtil.padTwoDigits(minute)).toString();
        ListScreen2 current = AppServices.getScreen()
            .getCurrentScreen();
        if (current instanceof AbstractChatScreen)
        {
            current.requestFocusRedraw();
        }
    }

    public void setWrapNavigation(boolean wrap)
    {
        // Ignored on platforms that use the system menu, where wrapping stays off.
        if (AppServices.getPlatform().usesSystemMenu())
            return;
        wrapFocus = wrap;
    }

    public int getScreenId()
    {
        return screenId;
    }

    public Object getProperty(String key)
    {
        if (properties == null)
            return null;
        return properties.get(key);
    }

    /**
     * The table is created lazily and dropped once its last key is removed; a null value removes
     * the key, and with no table yet it does nothing.
     */
    public void setProperty(String key, Object value)
    {
        if (properties == null)
        {
            if (value == null)
                return;
            properties = new Hashtable();
        }
        if (value == null)
        {
            properties.remove(key);
            if (properties.size() == 0)
                properties = null;
        }
        else
            properties.put(key, value);
    }

    /**
     * Splits on double spaces and appends each paragraph's wrapped lines as list items; unlike
     * setTextContent, newlines are not turned into breaks.
     */
    public void addTextLines(String text)
    {
        String[] lines = StringUtil.split(text, "  ");
        for (int i = 0; i < lines.length; i++)
        {
            TextLine wrapped[] = TextLine.wrapTextWidth(lines[i],
                ThemeManager.getPlainStyle(), 2,
                false, true);
            addItems(wrapped);
        }
    }

    public void addLines(String[] lines)
    {
        for (int i = 0; i < lines.length; i++)
        {
            addTextLines(lines[i]);
        }
    }

    public PopupMenu getSelectPopup()
    {
        return popupMenu;
    }

    protected void setScreenId(int screenId)
    {
        this.screenId = screenId;
    }

    /**
     * No focus gives a fixed prompt; an item without text gives the screen title.
     */
    public String getSelectedText()
    {
        ListItem item = getCurrentItem();
        if (item == null)
        {
            return "Please choose";
        }
        if (item.getText() == null)
            return getTitle();
        return item.getText();
    }

    /**
     * Fills values with a gradient: each RGB channel moves by (end - start) / length per entry,
     * truncated, through StringUtil.addClamped, and the last entry is set to endColor so
     * truncation never leaves it short. Example: 3 entries with red going from 0 to 90 give entry
     * 1 red 30, and entry 2 is endColor.
     */
    private static final void fillGradient(int[] values, int startColor, int endColor)
    {
        int[] startColorArray = new int[values.length];
        int[] endColorArray = new int[values.length];
        int[] segments = new int[values.length];
        StringUtil.toRgb(startColor,
            startColorArray);
        StringUtil.toRgb(endColor,
                                                 endColorArray);
        // segments has values.length slots, but only the three channels are used.
        for (int channel = 0; channel < 3; channel++)
            segments[channel] = (endColorArray[channel] -
                                       startColorArray[channel]) /
                values.length;
        values[0] = startColor;
        for (int y = 1; y < values.length; y++)
        {
            for (int i = 0; i < 3; i++)
                startColorArray[i] = StringUtil.addClamped(startColorArray[i],
                    segments[i]);
            values[y] = (startColorArray[0] << 16) +
                (startColorArray[1] << 8) +
                startColorArray[2];
        }
        values[values.length - 1] = endColor;
    }

    /**
     * A parent gives the screen a Back label, and getRightLabel then shows Back; clearing it
     * empties the label.
     */
    public void setParentScreen(ListScreen2 parent)
    {
        if (parentScreen == parent)
            return;
        parentScreen = parent;
        if (parent == null)
            backLabel = "";
        else
            backLabel = "Back";
    }

    public ListScreen2 getParentScreen()
    {
        return parentScreen;
    }

    public boolean handleShortcut(int keyCode)
    {
        // shortcutsEnabled lets a screen opt out; a handled key requests bits 1 and 2.
        if (shortcutsEnabled && handleShortcutKey(keyCode))
        {
            requestBottomRedraw();
            return true;
        }
        return false;
    }

    /**
     * Static key handling shared by all screens: key 48 toggles the help panel, and while it is
     * shown every key is consumed, 54 toggling sound and closing it, others activating the menu
     * item at keyCode - 49, so 49 picks index 0. With help hidden only 48 is consumed.
     */
    protected static boolean handleShortcutKey(int keyCode)
    {
        if (keyCode == 48)
        {
            shortcutHelpVisible = !shortcutHelpVisible;
            return true;
        }
        if (shortcutHelpVisible)
        {
            if (keyCode == 54)
            {
                DeviceInfo.toggleSound();
                shortcutHelpVisible = false;
            }
            else
            {
                Ads.menu.activateItem(keyCode - 49);
            }
            return true;
        }
        return false;
    }

    /**
     * Called when this screen is about to be shown; subclasses may override.
     */
    protected void onShow()
    {
    }

    /**
     * Draws a bordered box just above the bottom bar. Its height is 3 + heading height + 1, plus
     * item height + 2 per name, plus 2; a 14 pixel heading, 12 pixel items and six names give 18 +
     * 84 + 2 = 104, so it starts at bottomBarY - 104.
     */
    protected void drawShortcutHelp(Painter g)
    {
        g.resetTranslation();
        g.setClip(0, 0, DisplayBase2.screenWidth, bottomBarY);
        int h = 3 +
            ThemeManager.headingFont.getHeight() + 1;
        h += (ThemeManager.itemFont.getHeight() +
            2) *
            shortcutNames.length;
        h += 2;
        int y = bottomBarY - h;
        g.setColor(ThemeManager.getBorderColor());
        g.drawRect(0, y, DisplayBase2.screenWidth - 1, h - 1);
        g.setColor(ThemeManager.getLinkColor());
        g.drawRect(1, y + 1, DisplayBase2.screenWidth - 3,
            h - 3);
        g.setColor(ThemeManager.getDefaultColor());
        g.fillRect(2, y + 1 + 1, DisplayBase2.screenWidth - 4,
            h - 4);
        y += 1 + 1;
        y++;
        g.setFont(ThemeManager.headingFont);
        g.setColor(ThemeManager.getHeadingColor());
        g.drawString("2go Shortcut Keys",
            DisplayBase2.halfWidth, y, 17);
        y += ThemeManager.headingFont.getHeight() + 1;
        g.setFont(ThemeManager.itemFont);
        for (int i = 0; i < shortcutNames.length; i++)
        {
            // Entries are numbered from 1, so the first entry pairs with key 49, which
            // handleShortcutKey maps to index 0.
            g.drawString(new StringBuffer().append(
                    i + 1).append(" ").append(
                    shortcutNames[i]).toString(),
                DisplayBase2.halfWidth, y, 17);
            y += ThemeManager.itemFont.getHeight() + 2;
        }
    }

    protected void drawSoftKeysWithLabels(Painter g, String leftSoftKey,
        String rightSoftKey, String centerSoftKey, boolean showClock)
    {
        // Load stage 2 draws the theme's header image bar; otherwise the gradient bar.
        if (ThemeManager.getLoadStage() == 2)
            drawOverlayBar(g, leftSoftKey, rightSoftKey,
                centerSoftKey, showClock);
        else
            drawBarBackgroundAndLabels(g, leftSoftKey,
                rightSoftKey, centerSoftKey, showClock);
    }

    /**
     * Draws the background, status icons and clipped title. Icons appear only when
     * Ads.isConnected() is true, each moving x by textDirection times icon size plus 2, so in a
     * mirrored layout they run leftward from the right edge and the title uses the space beside
     * them.
     */
    public void drawTitleBar(Painter g, String title)
    {
        if (ThemeManager.getLoadStage() == 2 &&
            ThemeManager.backgroundImage != null)
        {
            // In landscape the background image is scaled to 16 pixels high; otherwise it is drawn
            // at the size layoutScreen gave it.
            if (landscape)
                StringUtil.drawImageScaled(g,
                    ThemeManager.backgroundImage, 0, 0,
                    DisplayBase2.screenWidth,
                    16);
            else
                g.drawImage(ThemeManager.backgroundImage, 0, 0,
                    0);
        }
        else if (cacheBackground)
        {
            // Rebuilt whenever the cached size no longer matches the screen width and
            // titleBarHeight.
            if (cachedTitleBackground == null ||
                cachedTitleBackground.getWidth() != DisplayBase2.screenWidth ||
                cachedTitleBackground.getHeight() != titleBarHeight)
            {
                cachedTitleBackground =
                    AppServices.createBlankImage(DisplayBase2.screenWidth, titleBarHeight);
                drawTitleBackground(cachedTitleBackground
                    .getPainter());
            }
            g.drawImage(cachedTitleBackground, 0, 0, 0);
        }
        else
            drawTitleBackground(g);
        int x = textOriginX;
        int y = titleBarHeight >> 1;
        if (Ads.isConnected())
        {
            ThemeManager.drawIcon(g,
                DeviceInfo.getInstance().getIndex(), x, y,
                2 | textAnchorFlags);
            x += textDirection * ThemeManager.getIconSize() +
                textDirection * 2;
            if (DeviceInfo.hasPendingAlert())
            {
                ThemeManager.drawIcon(g, 12, x, y, 2 |
                    textAnchorFlags);
                x += textDirection * ThemeManager.getIconSize() + textDirection * 2;
            }
            if (DeviceInfo.hasUnseenContacts())
            {
                ThemeManager.drawIcon(g, 21, x, y, 2 | textAnchorFlags);
                x += textDirection * ThemeManager.getIconSize() + textDirection * 2;
            }
            if (ConversationStore.getInstance().hasUnread())
            {
                ThemeManager.drawIcon(g, 10, x, y, 2 | textAnchorFlags);
                x += textDirection *
                    ThemeManager.getIconSize() +
                    textDirection * 2;
            }
        }
        g.setColor(ThemeManager.getPanelColor());
        if (mirrorLayout)
        {
            StringUtil.drawClipped(g, title, textWidthLimit, 1,
                x, ThemeManager.getDefaultStyle(),
                17);
        }
        else
        {
            StringUtil.drawClipped(g, title, x, 1,
                DisplayBase2.screenWidth, ThemeManager.getDefaultStyle(),
                17);
        }
    }

    /**
     * Two gradient halves of titleBarHeight >> 1 rows each, then a line on the last row; with
     * height 19 the halves cover rows 0 to 17 and the line is row 18.
     */
    private void drawTitleBackground(Painter g)
    {
        StringUtil.fillGradientRect(g, 0, 0, DisplayBase2.screenWidth,
                                       titleBarHeight >> 1,
                                       ThemeManager.getLinkBlue(),
                                       ThemeManager.getLinkBlueAlt());
        StringUtil.fillGradientRect(g, 0, titleBarHeight >> 1,
                                       DisplayBase2.screenWidth,
                                       titleBarHeight >> 1,
                                       ThemeManager.getLinkBlueHover(),
                                       ThemeManager.getDarkBlue());
        g.setColor(ThemeManager.getGrayColor());
        g.drawLine(0, titleBarHeight - 1,
            DisplayBase2.screenWidth, titleBarHeight - 1);
    }

    public static void drawOverlayBar(Painter g, String left, String right, String centerText, boolean showClock)
    {
        // layoutScreen scaled headerImage to the screen width and bottomBarHeight.
        if (ThemeManager.headerImage != null)
        {
            g.drawImage(ThemeManager.headerImage, 0, 0, 20);
        }
        drawBarLabels(g, left, right, centerText, showClock);
    }

    /**
     * One vertical line per column of the thumb, coloured from titleGradient, starting at
     * scrollBarX, which layoutScreen places at the right edge.
     */
    protected void drawScrollBar(Painter g)
    {
        for (int i = 0; i < scrollBarWidth; i++)
        {
            g.setColor(titleGradient[i]);
            g.drawLine(scrollBarX + i, scrollBarY,
                scrollBarX + i, scrollBarY + scrollBarLength);
        }
    }

    /**
     * The frame image is drawn only at load stage 2 with both theme images present; it is centered
     * in the viewport and raised when taller than it.
     */
    protected void drawBackground(Painter g)
    {
        g.setColor(ThemeManager.getDefaultColor());
        g.fillRect(0, 0, DisplayBase2.screenWidth, viewportHeight);
        if (ThemeManager.getLoadStage() != 2 ||
            ThemeManager.frameImage == null || ThemeManager.backgroundImage == null)
        {
            return;
        }
        int y = viewportHeight >> 1;
        if (ThemeManager.frameImage.getHeight() > viewportHeight)
        {
            // Subtraction binds before the shift, so this subtracts (contentTop - titleBarHeight)
            // >> 1.
            y -= contentTop - titleBarHeight >> 1;
        }
        g.drawImage(ThemeManager.frameImage, DisplayBase2.halfWidth, y, 3);
    }

    /**
     * Shows the parent screen when there is one; without a parent it shows Ads.menu's screen, and
     * only while the server connection is active.
     */
    public void goBack()
    {
        if (parentScreen != null)
        {
            parentScreen.showScreen();
            return;
        }
        if (!ServerConnection.getInstance().isActive())
        {
            return;
        }
        Ads.menu.showScreen();
    }
    
    protected void setCommandLabel(String label)
    {
        this.commandLabel = label;
    }
    
    /**
     * Runs when the class loads and reads platform settings, so AppServices must already be
     * usable; it ends by building the first clock text.
     */
    static
    {
        shortcutNames = new String[] {
                "My Profile", 
                "2go Rooms", 
                "Chats", 
                "Get GoCredits", 
                "Update Presence", 
                "Sound Off"
        };
        clockText = "";
        cacheBackground = AppServices.getPlatform().cachesBackgrounds();
        scrollBarWidth = 3;
        pendingDialogs = new Vector(1, 1);
        textWidthLimit = AppServices.getPlatform().getScreenOrientation();
        mirrorLayout = AppServices.getPlatform().isMirrored();
        // Mirrored layouts step the icons leftward and anchor them with flags 8 instead of 4.
        textDirection = ListScreen2.mirrorLayout ? -1 : 1;
        textAnchorFlags = ListScreen2.mirrorLayout ? 8 : 4 ;
        updateClockText();
    }
}
