/**
 * A modal message dialog drawn as a centred, framed box over the list screen, with an optional
 * title bar and icon. The message is split and wrapped into TextLine items; each append clears the
 * layout so the next paint recomputes size and position. Key handling moves focus, maps back to
 * goBack and onNegative, and maps select to goBack and then either the command listener or
 * onPositive. goBack refreshes the dialog and then runs the optional completion callback.
 */
public class ActionMenu extends ListScreen2 {

    /**
     * Four percent of the screen width is used as both the left indent and the right reserve when
     * wrapping lines.
     */
    private static final int dialogMargin = StringUtil.percentOf(DisplayBase2.screenWidth, 4);
    private static final int dialogTextMargin = dialogMargin;
    /**
     * Landscape screens get the smaller title and message fonts so more text fits in the shorter
     * height.
     */
    private static final Font2 titleFont = AppServices.getPlatform().isLandscape() ? ThemeManager.smallStyleAlt : ThemeManager.plainStyleAlt;
    private static final Font2 messageFont = AppServices.getPlatform().isLandscape() ? ThemeManager.smallStyle : ThemeManager.plainStyle;
    private static final int titleHeight = 1 + titleFont.getHeight() + 1;
    /**
     * -1 means the layout has not been computed yet; paint checks this before drawing.
     */
    private int dialogHeight = -1;
    private final int dialogWidth = StringUtil.percentOf(DisplayBase2.screenWidth, 90);
    private int dialogX;
    private int dialogY;
    private int contentY;
    private int iconIndex;
    private CompletionCallback resultCallback;
    private String buttonText;

    public ActionMenu(String title, String message) {
        this(title, message, -1);
    }

    public ActionMenu(String title, String message, int iconIndex) {
        this(title, message, iconIndex, "");
    }

    public ActionMenu(String title, String message, int iconIndex, String buttonText) {
        super(title);
        this.iconIndex = iconIndex;
        setWrapNavigation(false);
        this.buttonText = buttonText;
        addTextLines(message);
    }

    /**
     * Newlines are turned into the two-space separator used for the split, so each paragraph is
     * wrapped separately into TextLine items of at most dialogWidth minus the margin.
     */
    public final void addTextLines(String s) {
        if (s != null) {
            String[] parts = StringUtil.split(StringUtil.replace(s, "\n", "  "), "  ");
            for (int i = 0; i < parts.length; i++) {
                TextLine[] textLines = TextLine.wrapText(parts[i], messageFont, dialogMargin, dialogWidth - dialogTextMargin);
                for (int j = 0; j < textLines.length; j++) {
                    appendItem(textLines[j]);
                }
            }
        }
    }

    protected final boolean isDismissable() {
        return false;
    }

    private final void resetLayout() {
        dialogHeight = -1;
    }

    /**
     * Any new item can change the total height, so the layout is cleared and rebuilt on the next
     * paint.
     */
    public void appendItem(ListItem listItem) {
        super.appendItem(listItem);
        resetLayout();
    }

    /**
     * Sums every item height, adds the title bar if there is a title, and caps the total. Example:
     * items of 300 pixels, an 18-pixel title and a 200-pixel cap give dialogHeight 200 and
     * viewportHeight 182, so the list scrolls inside the box.
     */
    private void computeLayout() {
        int i = 0;
        for (int j = 0; j < size(); j++) {
            i += getItem(j).getHeight();
        }
        // The dialog never grows past this cap, even when the lines are taller. viewportHeight then
        // limits the visible list.
        int maxH = StringUtil.percentOf(DisplayBase2.screenHeight - bottomBarHeight - contentTop, 90);
        int k = 0;
        if (title != null) {
            k = titleHeight;
        }
        i = k + i;
        dialogHeight = Math.min(i, maxH);
        // The shift binds more loosely than the subtraction, so this is half of the free space; a
        // 240-pixel screen with a 216-pixel dialog gives dialogX 12.
        dialogX = DisplayBase2.screenWidth - dialogWidth >> 1;
        dialogY = DisplayBase2.screenHeight - dialogHeight >> 1;
        viewportHeight = dialogHeight - k;
        contentY = dialogY + k;
    }

    public void paint(Painter painter) {
        // dialogWidth is final and never -1, so only a cleared dialogHeight triggers the relayout.
        if (dialogHeight == -1 || dialogWidth == -1) {
            computeLayout();
        }
        // The clip is read before translating and is handed back to setClip after the items are drawn.
        int i = painter.getClipX();
        int j = painter.getClipY();
        int k = painter.getClipWidth();
        int m = painter.getClipHeight();
        drawBackground(painter);
        // Items are drawn relative to the top-left of the content area, below the title, and are
        // clipped to the visible viewport.
        painter.translate(dialogX, contentY);
        painter.setClip(0, 0, dialogWidth, viewportHeight);
        drawItems(painter);
        painter.setClip(i, j, k, m);
    }

    /**
     * Drawn in coordinates shifted two pixels up and left of the dialog: an outer and an inner
     * rounded outline, then the fill starting at offset 2 so it lines up with dialogX and dialogY.
     */
    private void paintFrame(Painter painter) {
        painter.setColor(ThemeManager.getLinkColor());
        StringUtil.drawRoundRect(painter, 0, 0, dialogWidth + 2 * 2, dialogHeight + 2 * 2, 2);
        painter.setColor(ThemeManager.getTextColorCopy());
        StringUtil.drawRoundRect(painter, 1, 1, dialogWidth + 2, dialogHeight + 2, 2);
        painter.setColor(ThemeManager.getTooltipColor());
        painter.fillRect(2, 2, dialogWidth, dialogHeight);
        if (title == null) {
            return;
        }
        painter.setColor(ThemeManager.getStatusColor());
        painter.fillRect(2, 2, dialogWidth, 1 + titleFont.getHeight() + 1);
        int leftX = 2 * 2;
        if (iconIndex != -1) {
            ThemeManager.drawIcon(painter, iconIndex, leftX, 2 + (titleHeight >> 1), 6);
            leftX += ThemeManager.getIconSize() + 2;
        }
        painter.setColor(ThemeManager.getStatusTextColor());
        StringUtil.drawClipped(painter, title, leftX, 1 + 2, dialogWidth - 2 * 1, titleFont, 20);
    }

    /**
     * Up and down move focus and send command 68; direction codes 2 and 5 are consumed with no
     * effect, and any other direction falls through to the back and select checks.
     */
    public final void handleKeyEvent(int i, int j) {
        if (AppServices.getPlatform().isDirectionKey(i, j)) {
            switch (j) {
                case 1:
                    super.moveFocusUp();
                    AppServices.getScreen().sendCommand(68);
                    return;
                case 6:                           
                    super.moveFocusDown();
                    AppServices.getScreen().sendCommand(68);
                    return;
                case 2:
                case 5:                                                                                         
                    return;
                default:
                    break;
            }
        }
        if (AppServices.getPlatform().isBackKey(i, j)) {
            goBack();
            onNegative();
        } else if (AppServices.getPlatform().isSelectKey(i, j)) {
            goBack();
            // When commands are attached, a fire action calls onSelect and any other select key
            // runs the first command by its title; without commands the dialog's own onPositive
            // runs.
            if (getCommands() != null) {            
                if (AppServices.getPlatform().isFireAction(i, j)) {
                    getCommandListener().onSelect();
                } else {
                    getCommandListener().handleCommand(activeCommands.getFirstTitle());
                }
            } else {
                onPositive();
            }
        } else {
            // Keys not handled here go to the list screen and are followed by command 64.
            super.handleKeyEvent(i, j);
            AppServices.getScreen().sendCommand(64);
        }
    }

    protected void onPositive() {
    }

    protected void onNegative() {
    }

    /**
     * Refreshes the dialog before the callback, so the callback runs after that refresh.
     */
    public void goBack() {
        refreshDialog();
        if (resultCallback != null) {
            resultCallback.onComplete();
        }
    }

    /**
     * The frame's origin sits two pixels above and left of the dialog; undoing the translation
     * afterwards keeps the later translate in paint relative to the original origin.
     */
    protected void drawBackground(Painter painter) {
        int dx = dialogX - 2 * 1;
        int dy = dialogY - 2 * 1;
        painter.translate(dx, dy);
        paintFrame(painter);
        painter.translate(-dx, -dy);
    }

    protected void drawScrollBar(Painter painter) {
    }

    public void drawTitleBar(Painter painter, String title1) {
    }

    public int toLocalX(int x) {
        return x - dialogX;
    }

    /**
     * With contentY 68 (dialogY 50 below an 18-pixel title) and contentTop 20, screen y 100 maps to 52.
     */
    public int toLocalY(int y) {
        // Screen y is made relative to the content area, then shifted by contentTop to match the
        // list's own coordinates.
        y -= contentY;
        y += contentTop;
        return y;
    }

    public String getLeftLabel() {
        return "Ok";
    }

    public String getRightLabel() {
        return buttonText;
    }

    protected void drawSoftKeysWithLabels(Painter painter, String s, String s1, String s2, boolean flag) {
    }

    public void setResultCallback(CompletionCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
}
