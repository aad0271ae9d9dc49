/*
 * Base for chat screens: it appends message lines to a scrolling history that it trims to a
 * per-device item limit, and it can show one bottom panel at a time. panelState selects the panel:
 * 0 for none, 1 for the typing panel with Smileys and Mention buttons, and 2 for the voice
 * recorder. Inside the typing panel, mode selects the focused part: 0 for the text field, 1 for
 * the smiley button and 2 for the mention button. Keys, pointer events and menu commands are
 * routed through these two fields. Text to send goes to sendListener, and commands this class does
 * not handle go to commandListener2. Voice capture starts in startRecording, is driven by
 * playerUpdate events, and the finished clip is handed to the ChatContact recorder.
 */
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class AbstractChatScreen extends ListScreen2 implements CommandTarget, TextInputListener, ActionListener, PlayerListener {
    /**
     * The widths of these two labels are taken from the input field width, and the labels are
     * painted at the right end of the typing panel.
     */
    private static final SoftKeyLabel smileyButton = new SoftKeyLabel((byte) 1, 0, "Smileys");
    private static final SoftKeyLabel mentionButton = new SoftKeyLabel((byte) 0, 64, "Mention Someone");

    /**
     * Static, so every chat screen shares this menu; the first constructor fills it, and
     * updateCommands uses it while the typing panel is open.
     */
    private static final Vector menuItems2 = new Vector(4, 1);

    /**
     * The field's width is the screen width minus 9 and minus the widths of the buttons shown
     * beside it, so that the field and the buttons share one row.
     */
    protected final MultiTapTextField input;
    /**
     * Focused part of the typing panel: 0 is the text field, 1 is the smiley button, 2 is the
     * mention button.
     */
    private int mode;
    /**
     * 0 means no panel, 1 the typing panel, 2 the record panel; getPanelExtraHeight turns this
     * into the pixels the panel covers.
     */
    private int panelState;
    /**
     * Set each time setSmileyPanel runs, then adjusted by onHeightChanged as the input grows or
     * shrinks.
     */
    private int smileyPanelHeight;
    private ActionListener sendListener;
    private CommandTarget commandListener2;
    private TextEditor editor;
    /**
     * When set, the next showNotify opens a smiley ItemMenu overlay and clears the flag.
     */
    private boolean pendingOpen;
    private int recordPanelHeight;

    /**
     * Set true at the start of a recording and flipped on each second tick, so the recording icon
     * is drawn only every other second.
     */
    private boolean recording;
    private ChatContact recorder;
    /**
     * Holds a finished clip until it is sent; null means there is nothing to send, so select just
     * stops the recorder.
     */
    private byte[] audioData;
    private int durationSeconds;
    private String statusText = "";
    private PixelImage banner;

    private boolean mentionEnabled = true;
    /**
     * Static and computed lazily on the first trimItems call, so one limit is shared by all chat
     * screens.
     */
    private static int maxItemCount;

    /**
     * sendListener must be non-null, because the constructor ends by calling onEmptyBackspace,
     * which calls sendListener.onResult.
     */
    public AbstractChatScreen(final String title, CommandTarget commandListener, ActionListener sendListener, final boolean mentionEnabled) {
        super(title);
        this.mentionEnabled = mentionEnabled;
        if (mentionEnabled) {
            this.input = new MultiTapTextField(ThemeManager.getCurrentStyle(),
                    DisplayBase2.screenWidth - 9 - smileyButton.getWidth()
                            - mentionButton.getWidth(), null);
        } else {
            this.input = new MultiTapTextField(ThemeManager.getCurrentStyle(),
                    DisplayBase2.screenWidth - 9 - smileyButton.getWidth(),
                    null);
        }
        // The check against an empty list keeps later constructions from adding the four entries a
        // second time.
        if (menuItems2.isEmpty()) {
            menuItems2.addElement(new ChoiceOption("Send"));
            menuItems2.addElement(new ChoiceOption("Edit"));
            menuItems2.addElement(new ChoiceOption("Hide"));
            menuItems2.addElement(new ChoiceOption("Clear All"));
        }

        this.showLabels = true;
        setWrapNavigation(false);
        this.mode = 0;
        this.panelState = 0;
        this.sendListener = sendListener;
        this.commandListener2 = commandListener;
        setCommandListener(this);
        // panelState is 0 at this point, so setSmileyPanel(false) returns at once; the call only
        // sends an initial onResult to sendListener.
        this.onEmptyBackspace(this);
    }

    public void showOutgoingAction(final String text) {
        // Shown as a line prefixed with "* " and passed face 9 and type 3; system messages below
        // use type 2 and are wrapped in dashes.
        addFormattedMessage(null, null, "* " + text, 9, 3);
    }

    public void showSystemMessage(final String text) {
        addFormattedMessage(null, null, "-- " + text + " --",
                9, 2);
    }

    protected void addFormattedMessage(String label, String prefix, String text,
                               int face, int type) {
        // TextLine.wrapTitled may return several lines for one message, and addItems adds them as
        // one batch.
        addItems(TextLine.wrapTitled(label, prefix, text, face, type));
    }

    /**
     * Gives the pixels the open panel covers at the bottom of the viewport, so the history can
     * scroll clear of it.
     */
    private int getPanelExtraHeight() {
        switch (this.panelState) {
            case 0:
                return 0;
            case 1:
                return this.smileyPanelHeight;
            case 2:
                return this.recordPanelHeight;
        }
        return 0;
    }

    /**
     * Called after a panel closes, with that panel's height. It shifts the history back by the
     * space the panel freed, and by less when the content is shorter than the viewport. Example:
     * viewport 200, panel 40, content 180: 180 > 160, so it goes on, and amount becomes 40 − 20 =
     * 20.
     */
    private void scrollAfterInsert(int amount) {
        int extra = this.getPanelExtraHeight();
        if (this.totalHeight <= this.viewportHeight - extra) {
            return;
        }
        int offset = 0;
        if (this.totalHeight < this.viewportHeight) {
            amount = extra - (this.viewportHeight - this.totalHeight);
        }
        this.shiftItemPositions(offset, amount);
        this.updateScrollPosition(this.size() - 1);
    }

    /**
     * Keeps the newest item above the panel. Example: last.y 150 and height 30 give bottom 180;
     * with viewport 200 and panel 40, visibleBottom is 160, so every item shifts by 20.
     */
    private void scrollToLastItem() {
        int extra = this.getPanelExtraHeight();
        if (this.totalHeight <= this.viewportHeight - extra) {
            return;
        }
        final ListItem last = (ListItem) this.items.lastElement();
        final int bottom = last.y + last.getHeight();
        final int visibleBottom = this.viewportHeight - extra;
        if (bottom > visibleBottom) {
            this.shiftItemsFromIndex(0, bottom - visibleBottom);
            this.updateScrollPosition(this.size() - 1);
        }
    }


    /**
     * If the list is empty, or the old last item was focused, focus follows the newest message;
     * otherwise the user's scroll position is kept.
     */
    public final void addItems(ListItem[] newItems) {
        // A ChatView always keeps a SpacerItem last; it is removed first, so the focus check below
        // looks at the real last message.
        ListItem lastItem = getItem(size() - 1);
        if (lastItem instanceof SpacerItem) {
            this.removeItem(lastItem);
        }
        lastItem = this.getItem(this.size() - 1);
        boolean isLastItemFocused;
        if (lastItem == null) {
            isLastItemFocused = true;
        } else {
            isLastItemFocused = lastItem.isFocused();
        }

        final int count = newItems.length;
        // Makes room for the whole batch before appending, so the limit holds after the append.
        this.trimItems(count);
        for (int i = 0; i < newItems.length; ++i) {
            super.appendItem(newItems[i]);
        }

        // A ChatView gets a fresh trailing spacer, and focus goes to the message before it,
        // whatever was focused before.
        if (this instanceof ChatView) {
            super.appendItem(new SpacerItem());
            this.setFocusedItem(this.size() - 2);
        } else if (isLastItemFocused) {
            this.setFocusedItem(this.size() - 1);
        }

        // While a panel is open, the newest line is scrolled up so the panel does not hide it.
        if (this.panelState != 0) {
            this.scrollToLastItem();
        }
    }

    /**
     * Single-item version of addItems, with the same spacer, trim, focus and scroll rules.
     */
    public final void appendItem(ListItem item) {
        ListItem lastItem = this.getItem(size() - 1);
        if (lastItem instanceof SpacerItem) {
            this.removeItem(lastItem);
        }

        lastItem = this.getItem(size() - 1);
        boolean isLastItemFocused;
        if (lastItem == null) {
            isLastItemFocused = true;
        } else {
            isLastItemFocused = lastItem.isFocused();
        }

        this.trimItems(1);
        super.appendItem(item);

        if (this instanceof ChatView) {
            super.appendItem(new SpacerItem());
            this.setFocusedItem(this.size() - 2);
        } else if (isLastItemFocused) {
            this.setFocusedItem(this.size() - 1);
        }

        if (this.panelState != 0) {
            this.scrollToLastItem();
        }
    }

    /**
     * Removes everything from the head of the list through the given item, inclusive; nothing
     * happens if the item is not in the list.
     */
    public void removeItemsUpTo(ListItem item) {
        int index = this.indexOfItem(item);
        if (index == -1) {
            return;
        }
        for (int i = 0; i <= index; ++i) {
            this.remove(0);
        }
    }

    /**
     * Low-memory hook: drops the history lines that are scrolled out above the top of the list.
     */
    public void clearCache() {
        ListItem last = null;
        // The loop stops at the first item whose bottom edge is below 0, so only the leading run
        // of fully hidden items is collected.
        for (int i = 0; i < this.size() && this.getItem(i).y + this.getItem(i).getCurrentHeight() <= 0; i++) {
            last = this.getItem(i);
        }
        if (last != null) {
            this.removeItemsUpTo(last);
        }
    }

    // Drops the oldest items so that the history stays within a device-dependent limit
    protected void trimItems(final int inItems) {
        if (AbstractChatScreen.maxItemCount == 0) {
            // Number of rows that fit on screen at the current style's line height, passed through
            // StringUtil.percentOf with 90.
            int maxRows = StringUtil.percentOf(
                    DisplayBase2.screenHeight
                            / ThemeManager.getCurrentStyle()
                            .getHeight(), 90);
            int maxItemsPerRow;
            // Items allowed per screen row: 8 or 5 under the platform checks below, otherwise 2.
            // Example: with maxRows 18 on a mid-range device, the limit is 90 items.
            if (AppServices.getPlatform().isSuspended()) {
                maxItemsPerRow = 8;
            } else if (AppServices.getPlatform().isMidRange()) {
                maxItemsPerRow = 5;
            } else if (AppServices.getPlatform().isSuspended()) {
                maxItemsPerRow = 8;
            } else {
                maxItemsPerRow = 2;
            }

            AbstractChatScreen.maxItemCount = maxItemsPerRow * maxRows;
        }

        // Oldest items go first until the list plus the incoming items fits. The size() > 0 guard
        // stops on an empty list, so a batch larger than the limit is still appended whole.
        while (this.size() > 0 && this.size() + inItems > AbstractChatScreen.maxItemCount) {
            this.removeItem(this.getItem(0));
        }
    }

    /**
     * Runs each time the screen becomes visible. It attaches the shared input field to this screen
     * as host and listener, and it registers the screen as Ads.chatForm.
     */
    public void showNotify() {
        super.showNotify();
        this.input.setHost(this);
        this.input.setListener(this);
        this.setInputVisible(false);
        Ads.chatForm = this;
        if (this.pendingOpen) {
            final ItemMenu menu = new ItemMenu(this);
            menu.scrollToEnd();
            ListScreen2.setOverlay(menu);
            this.pendingOpen = false;
        }
    }

    /**
     * The flag is set before showScreen so that the showNotify it causes sees the flag.
     */
    public void setPendingOpen(final boolean pendingOpen) {
        this.pendingOpen = pendingOpen;
        super.showScreen();
    }

    /**
     * The banner is taken from Ads.banner on every show.
     */
    protected void onShow() {
        super.onShow();
        this.setBanner(Ads.banner);
    }

    /**
     * Takes the app's current ad banner each time the chat is shown.
     */
    protected void setBanner(final PixelImage banner) {
        this.banner = banner;
    }

    /**
     * Called with false from showNotify.
     */
    public abstract void setInputVisible(final boolean p0);

    public void onItemChanged(final ScreenBase screen) {
    }

    /**
     * Only opens or closes the typing panel. A close request while the record panel is open
     * returns at once, because panelState is not 1.
     */
    private void setSmileyPanel(boolean visible) {
        if ((visible && this.panelState == 1)
                || (!visible && this.panelState != 1)) {
            return;
        }
        this.panelState = (visible ? 1 : 0);
        // Panel height is the input height plus 8 px of padding; an input 20 px high gives 28.
        this.smileyPanelHeight = 4 + this.input.getHeight() + 2 + 2;
        if (visible) {
            // Opening focuses the last item and scrolls it above the panel; closing scrolls the
            // history back by the height just freed.
            this.setFocusedItem(this.size() - 1);
            this.scrollToLastItem();
        } else {
            this.scrollAfterInsert(this.smileyPanelHeight);
        }

        this.input.setActive(visible);
        this.updateSoftKeys();
        this.refreshRecordStatus();
        this.updateCommands();
    }

    /**
     * Same open and close logic as setSmileyPanel. The height is one secondaryStyle line plus 8
     * px, and the text input is left inactive.
     */
    private void setRecordPanel(final boolean visible) {
        if ((visible && this.panelState == 2)
                || (!visible && this.panelState != 2)) {
            return;
        }
        this.panelState = (visible ? 2 : 0);
        this.recordPanelHeight = 4
                + ThemeManager.secondaryStyle.getHeight() + 2 + 2;
        if (visible) {
            this.setFocusedItem(this.size() - 1);
            this.scrollToLastItem();
        } else {
            this.scrollAfterInsert(this.recordPanelHeight);
        }

        this.updateSoftKeys();
        this.refreshRecordStatus();
        this.updateCommands();
    }

    /**
     * With the typing panel open, the back key reads "Hide" when native input is used or the field
     * is empty, and "Delete" otherwise.
     */
    protected void updateSoftKeys() {
        switch (this.panelState) {
            case 1: {
                if (AppServices.getPlatform().usesNativeInput()) {
                    this.backLabel = "Hide";
                    break;
                }
                if (this.input.length() == 0) {
                    this.backLabel = "Hide";
                    break;
                }
                this.backLabel = "Delete";
                break;
            }
            case 2: {
                this.backLabel = "Cancel";
                break;
            }
            default: {
                this.backLabel = "Back";
                break;
            }
        }
    }

    protected void drawItems(final Painter painter) {
        super.drawItems(painter);
        this.paintSmileyPanel(painter);
        this.paintRecordPanel(painter);
    }

    /**
     * While the typing panel is open, the left label depends on the focused part: Menu for the
     * text field, or the name of the focused button. The right label comes from the input field.
     */
    protected void drawBottomBar(final Painter painter) {
        switch (this.panelState) {
            case 1: {
                if (this.selectMode || this.hasDialog()) {
                    super.drawBottomBar(painter);
                    break;
                }
                if (this.overlayActive && this.overlay != null) {
                    this.drawSoftKeysWithLabels(painter, "Add", "Cancel", null,
                            true);
                    break;
                }
                switch (this.mode) {
                    case 0: {
                        this.drawSoftKeysWithLabels(painter, "Menu",
                                this.input.getLeftSoftKey(), null, true);
                        break;
                    }
                    case 1: {
                        this.drawSoftKeysWithLabels(painter, "Smileys",
                                this.input.getLeftSoftKey(), null, true);
                        break;
                    }
                    case 2: {
                        this.drawSoftKeysWithLabels(painter, "Mention Someone",
                                this.input.getLeftSoftKey(), null, true);
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.drawSoftKeysWithLabels(painter, "Send", "Cancel", null, true);
                break;
            }
            default: {
                super.drawBottomBar(painter);
                break;
            }
        }
    }

    /**
     * Draws the typing panel just above the bottom bar. Only when the text field is focused is the
     * input's mode indicator drawn one font height above the panel.
     */
    public void paintSmileyPanel(final Painter painter) {
        if (this.panelState != 1) {
            return;
        }
        painter.resetTranslation();
        painter.translate(0, this.bottomBarY - this.smileyPanelHeight);
        if (this.mode == 0) {
            painter.translate(0, -this.input.getFontHeight());
            this.input.fillModeIndicator(painter,
                    ThemeManager.getErrorColor(),
                    this.getItemWidth() - smileyButton.getWidth(),
                    0);
            painter.translate(0, this.input.getFontHeight());
        }

        // The field frame is narrowed by the button widths so that the buttons fit flush on the
        // right.
        int fieldWidth = this.getItemWidth() - smileyButton.getWidth();
        if (this.mentionEnabled) {
            fieldWidth -= mentionButton.getWidth();
        }

        StringUtil.drawField(
                painter,
                this.mode == 0,
                true,
                ThemeManager
                        .getSoftKeyAltColor(DeviceInfo
                                .getTextColor()),
                ThemeManager.getErrorColor(),
                0,
                0, fieldWidth,
                this.smileyPanelHeight, null, null);
        // Moves to the right edge; each button is then reached by stepping left its own width, so
        // the mention button sits left of the smiley button.
        painter.translate(this.getItemWidth(), 0);
        if (this.mentionEnabled) {
            painter.translate(-mentionButton.getWidth(), 0);
            AbstractChatScreen.mentionButton.paint(painter, -1,
                    this.smileyPanelHeight,
                    this.mode == 2);
        }

        painter.translate(-smileyButton.getWidth(), 0);
        AbstractChatScreen.smileyButton.paint(painter, this.getItemWidth(),
                this.smileyPanelHeight,
                this.mode == 1);
        // Brings x back to 0 and keeps the panel's y, so the text is drawn at 4,4 inside the
        // field.
        painter.translate(-painter.getTranslateX(), 0);
        this.input
                .drawText(
                        painter,
                        4,
                        4,
                        ThemeManager
                                .getSoftKeyIconColor(DeviceInfo
                                        .getTextColor()));
    }

    /**
     * Draws the recorder panel: a blinking icon, the status text centred vertically, and the
     * elapsed time at x = item width − 4.
     */
    private void paintRecordPanel(final Painter painter) {
        if (this.panelState != 2) {
            return;
        }
        painter.resetTranslation();
        painter.translate(0, this.bottomBarY - this.recordPanelHeight);
        StringUtil.drawField(
                painter,
                true,
                true,
                ThemeManager
                        .getSoftKeyAltColor(DeviceInfo
                                .getTextColor()),
                ThemeManager.getErrorColor(),
                0,
                0, this.getItemWidth(),
                this.recordPanelHeight, null, null);
        int x = 4;
        // Because playerUpdate flips recording each second, this icon appears only on alternate
        // ticks.
        if (this.recording) {
            ThemeManager.drawIcon(painter, 46, x,
                    this.recordPanelHeight >> 1, 6);
        }

        x += ThemeManager.getIconSize() + 2;
        painter.setColor(ThemeManager
                .getSoftKeyIconColor(DeviceInfo.getTextColor()));
        painter.setFont(ThemeManager.getCurrentStyle());
        final int statusY = (this.recordPanelHeight >> 1)
                - (painter.getFont().getHeight() >> 1);
        painter.drawString(this.statusText, x, statusY, 20);
        x = this.getItemWidth() - 2 - 2;
        painter.setFont(ThemeManager.smallStyle);
        final int durationY = (this.recordPanelHeight >> 1)
                - (painter.getFont().getHeight() >> 1);
        // durationSeconds is turned into milliseconds for formatDuration; 7 seconds becomes 7000.
        String duration = StringUtil.formatDuration(this.durationSeconds * 1000);
        painter.drawString(duration, x, durationY,
                24);
    }

    /**
     * An active overlay takes every key first; after that, while the typing panel is open, the
     * input field may consume the key.
     */
    public void handleKeyPress(final int keyCode, final int gameAction) {
        if (this.overlayActive && this.overlay != null) {
            this.overlay.pointerPressed(keyCode, gameAction);
            return;
        }
        if (this.panelState == 1 && this.input.handleKey(keyCode, gameAction)) {
            return;
        }
        super.handleKeyPress(keyCode, gameAction);
    }

    /**
     * While the typing panel is open, the shared Send/Edit/Hide/Clear All menu replaces the
     * screen's own commands; a new ItemList is built on each call.
     */
    public void updateCommands() {
        if (this.panelState == 1) {
            this.activeCommands = new ItemList(AbstractChatScreen.menuItems2);
        } else {
            super.updateCommands();
        }
    }

    public void handleKeyEvent(final int keyCode, final int gameAction) {
        if (this.selectMode || this.hasDialog()) {
            super.handleKeyEvent(keyCode, gameAction);
            return;
        }
        if (this.overlayActive && this.overlay != null) {
            this.overlay.pointerPressed(keyCode, gameAction);
            return;
        }
        // In the record panel, select sends a finished clip or otherwise stops the recorder with
        // stopVoiceRecording(0); clear cancels it with stopVoiceRecording(1). All other keys are
        // swallowed.
        if (this.panelState == 2) {
            if (AppServices.getPlatform().isSelectKey(keyCode, gameAction)) {
                if (this.audioData != null) {
                    this.setRecordPanel(false);
                    this.sendRecording();
                } else {
                    this.setRecordPanel(false);
                    AppServices.stopVoiceRecording(0);
                }
            } else if (AppServices.getPlatform().isBackKey(keyCode, gameAction)) {
                this.setRecordPanel(false);
                AppServices.stopVoiceRecording(1);
            }
            return;
        }
        if (this.panelState == 1) {
            // A keyCode equal to DisplayBase.cursorWidth closes the panel through onEmptyBackspace
            // and enters select mode; any other key goes straight to the field.
            if (this.mode == 0) {
                if (keyCode == DisplayBase.cursorWidth) {
                    this.onEmptyBackspace(this);
                    this.startSelectMode();
                } else {
                    this.input.keyPressed(keyCode, gameAction);
                }
                return;
            }
            // Select, or keyCode 10, activates the focused button; the mention button works only
            // when mentions are enabled.
            if (AppServices.getPlatform().isSelectKey(keyCode, gameAction)
                    || keyCode == 10) {
                if (this.mode == 1) {
                    this.openSmileys();
                } else if (this.mode == 2 && this.mentionEnabled) {
                    this.onMentionRequested();
                }
                return;
            }
            // Back is handed to the input field even while a button is focused.
            if (AppServices.getPlatform().isBackKey(keyCode, gameAction)) {
                this.input.keyPressed(keyCode, gameAction);
                return;
            }
            // Game action 5 moves focus right from smileys to mention. Game action 2 moves it left
            // from mention to smileys, and from smileys to the text field.
            if (AppServices.getPlatform().isFireAction(keyCode, gameAction)
                    && gameAction == 5) {
                if (this.mode == 1 && this.mentionEnabled) {
                    this.setMentionMode();
                }
                return;
            }
            if (AppServices.getPlatform().isFireAction(keyCode, gameAction)
                    && gameAction == 2) {
                if (this.mode == 2) {
                    this.setSmileyButtonMode();
                } else if (this.mode == 1) {
                    this.setTextFieldMode();
                }
                return;
            }
            // Text keys other than 35 and 42 move focus back to the field and are typed into it;
            // all other keys are ignored here.
            if ((StringUtil.isTextKey(keyCode)
                    && keyCode != 35 && keyCode != 42)
                    || AppServices.getPlatform().isTextInputKey(keyCode)) {
                this.setTextFieldMode();
                this.input.keyPressed(keyCode, gameAction);
            }
            return;
        }
        // With no panel open, a text key opens input and passes the key on. The in-screen field
        // receives it as a key press; the native editor opens prefilled with that character.
        if (StringUtil.isTextKey(keyCode)
                && keyCode != 35 && keyCode != 42) {
            this.openInput();
            if (this.panelState == 1) {
                this.input.keyPressed(keyCode, gameAction);
            } else if (AppServices.getPlatform().usesNativeInput()) {
                this.getEditor().setText(String.valueOf((char) keyCode));
                this.getEditor().show(this.getTitle(), this, this, this.getInputType());
            }
            return;
        }
        super.handleKeyEvent(keyCode, gameAction);
    }

    /**
     * Pixels by which the item's bottom lies past the viewport extended by the panel height.
     * Example: y 190, height 20, viewport 200, no panel gives 10.
     */
    protected final int getItemOverflow(final ListItem item) {
        return item.y + item.getCurrentHeight()
                - (this.viewportHeight + this.getPanelExtraHeight());
    }

    protected abstract int getInputType();

    /**
     * A hold inside the panel band moves focus by x: past input plus smiley width means mention,
     * past input width means smiley, otherwise the text field.
     */
    protected void onPointerHeld(final int x, final int y) {
        if (this.panelState == 1 && !this.overlayActive && !this.selectMode && !this.hasDialog()
                && y >= this.bottomBarY - this.smileyPanelHeight && y <= this.bottomBarY) {
            if (x > this.input.getWidth() + smileyButton.getWidth()) {
                setMentionMode();
            } else if (x > this.input.getWidth()) {
                setSmileyButtonMode();
            } else {
                setTextFieldMode();
            }
        } else {
            super.onPointerHeld(x, y);
        }
    }

    /**
     * When computeSwipeDirection returns -1, a release inside the typing panel activates a region
     * only if the hold already focused it. A release while recording is ignored.
     */
    public void onPointerDragEnd(final int startX, final int startY, final int endX,
                                 final int endY) {
        final int dx = endX - startX;
        final int dy = endY - startY;
        final int direction = this.computeSwipeDirection(dx, dy, Math.abs(dx),
                Math.abs(dy));
        if (direction == -1) {
            if (this.panelState == 2) {
                return;
            }
            if (this.panelState == 1 && !this.overlayActive && !this.selectMode && !this.hasDialog()
                    && startY >= this.bottomBarY - this.smileyPanelHeight && startY <= this.bottomBarY) {
                if (startX > this.input.getWidth()
                        + smileyButton.getWidth()) {
                    if (this.mode == 2) {
                        this.onMentionRequested();
                    }
                } else if (startX > this.input.getWidth()) {
                    if (this.mode == 1) {
                        this.openSmileys();
                    }
                } else if (this.mode == 0) {
                    this.openInput();
                }
                return;
            }
        }
        super.onPointerDragEnd(startX, startY, endX, endY);
    }

    /**
     * Settings.isLes picks the in-screen typing panel, with focus forced to the text field;
     * otherwise the full-screen TextEditor is used.
     */
    public void openInput() {
        if (Settings.isLes()) {
            if (this.mode != 0) {
                this.setTextFieldMode();
            }
            this.setSmileyPanel(true);
        } else {
            this.getEditor().show(this.getTitle(), this, this, this.getInputType());
        }
    }

    /**
     * Resets the recording state before showing the panel and starting capture. limit is passed to
     * AppServices.startVoiceRecording, and results come back through playerUpdate.
     */
    public void startRecording(final ChatContact recorder, final int limit) {
        this.recorder = recorder;
        this.durationSeconds = 0;
        this.statusText = "Recording...";
        this.recording = true;
        this.audioData = null;
        this.setRecordPanel(true);
        AppServices.startVoiceRecording(this, limit);
    }

    private final void openSmileys() {
        final ItemMenu menu = new ItemMenu(this);
        ListScreen2.setOverlay(menu);
    }

    /**
     * Does nothing by default; subclasses override it to act on the mention button.
     */
    protected void onMentionRequested() {
    }

    /**
     * Focus moves off the text field, so the field is deactivated and the layout is redrawn; the
     * two methods below do the same for the other parts.
     */
    private final void setMentionMode() {
        this.mode = 2;
        this.input.setActive(false);
        this.requestLayoutRefresh();
    }

    private final void setTextFieldMode() {
        this.mode = 0;
        this.input.setActive(true);
        this.requestLayoutRefresh();
    }

    private final void setSmileyButtonMode() {
        this.mode = 1;
        this.input.setActive(false);
        this.requestLayoutRefresh();
    }

    /**
     * Picked smiley or image text is appended to the field. An empty result from the editor counts
     * as a cancel. Any other result is treated as a send and forwarded only when not empty.
     */
    public final void onResultMessage(final Object source, final String text) {
        if (source instanceof ItemMenu) {
            this.input.appendString(text);
            this.setTextFieldMode();
            this.showScreen();
            return;
        }
        if (source == this.editor && StringUtil.isEmpty(text)) {
            this.onResult(source);
            return;
        }
        if (source instanceof ImageScreen) {
            this.input.appendString(text);
            this.setTextFieldMode();
            this.showScreen();
            return;
        }
        // The field and the editor are cleared only while the server connection is active, so
        // unsent text survives when offline.
        if (this.panelState == 1) {
            this.setSmileyPanel(false);
            if (ServerConnection.getInstance().isActive()) {
                this.input.reset();
            }
        }

        if (ServerConnection.getInstance().isActive()) {
            this.getEditor().setText(null);
        }

        if (text.length() == 0) {
            return;
        }
        this.sendListener.onResultMessage(this, text);
    }

    /**
     * When the editor closes without sending, its text is copied into the in-screen field so both
     * hold the same draft.
     */
    public final void onResult(final Object source) {
        if (source instanceof ItemMenu) {
            this.showScreen();
            return;
        }
        if (source == this.editor) {
            this.input.setString(this.getEditor().getText());
        }
        this.sendListener.onResult(this);
    }

    /**
     * The back label depends on whether the field is empty, so soft keys are refreshed on each
     * change.
     */
    public final void onTextChanged(final Object source, final String text) {
        this.updateSoftKeys();
        this.requestFocusRedraw();
    }

    // Voice recorder events: cancelled, limit reached, completed, per-second tick and error
    public void playerUpdate(final Player player, final String event,
                             final Object data) {
        // Events are compared with ==, so they match only when the sender passes these same string
        // constants.
        if (event == "im.2go.rec.can") {
            return;
        }
        // Limit reached: the clip and its length arrive as an Object[] of byte[] and Integer. The
        // panel stays open so the user can send with select.
        if (event == "im.2go.rec.lim") {
            this.audioData = (byte[]) ((Object[]) data)[0];
            this.durationSeconds = (Integer) ((Object[]) data)[1];
            this.statusText = "Ready to send";
            this.recording = true;
            this.refreshRecordStatus();
            return;
        }
        // Completed: the clip is sent at once without waiting for select.
        if (event == "im.2go.rec.com") {
            this.audioData = (byte[]) ((Object[]) data)[0];
            this.durationSeconds = (Integer) ((Object[]) data)[1];
            this.sendRecording();
            return;
        }
        // Per-second tick: data is an Integer holding the elapsed seconds.
        if (event == "im.2go.rec.sec") {
            this.durationSeconds = (Integer) data;
            this.recording = !this.recording;
            this.refreshRecordStatus();
            return;
        }
        // Errors close the recorder panel and tell the user.
        if (event == "error") {
            this.setRecordPanel(false);
            ListScreen2.showMessage("Error",
                    "Your phone was unable to record voice.");
        }
    }

    /**
     * The duration is passed in milliseconds. audioData is cleared so a later select does not send
     * the clip a second time.
     */
    private void sendRecording() {
        this.recorder.onVoiceReceived(this.audioData, this.durationSeconds * 1000);
        this.audioData = null;
    }

    /**
     * Reached from the field and from the constructor. It closes the typing panel, if open, and
     * reports onResult to sendListener.
     */
    public final void onEmptyBackspace(final Object source) {
        this.setSmileyPanel(false);
        this.sendListener.onResult(this);
    }

    private final void refreshRecordStatus() {
        this.requestCommandRedraw();
    }

    /**
     * Keeps the typing panel as tall as the input as lines wrap. Example: from 16 to 32 px gives
     * delta 16, the panel grows by 16 and the last item scrolls above it.
     */
    public final void onHeightChanged(final int line, final int oldHeight,
                                      final int newHeight) {
        if (this.panelState != 1) {
            return;
        }
        final int delta = newHeight - oldHeight;
        this.smileyPanelHeight += delta;
        if (delta < 0) {
            this.scrollAfterInsert(-delta);
        } else {
            this.scrollToLastItem();
        }

        this.refreshRecordStatus();
    }

    /**
     * Panel commands are handled here; every other command goes to commandListener2.
     */
    public void handleCommand(final String command) {
        if (command.equals("Smileys")) {
            ListScreen2.setOverlay(new ItemMenu(this));
            return;
        }
        if (command.equals("Send")) {
            // The input itself is the source, so onResultMessage treats this as a send rather than
            // a smiley, image or editor result.
            this.onResultMessage(this.input, this.input.getString());
            return;
        }
        if (command.equals("Edit")) {
            this.getEditor().setText(this.input.getString());
            this.getEditor().show(this.getTitle(), this, this, this.getInputType());
            return;
        }
        if (command.equals("Clear All")) {
            this.getEditor().setText("");
            this.input.reset();
            this.updateSoftKeys();
            return;
        }
        if (command.equals("Hide")) {
            this.setSmileyPanel(false);
            return;
        }
        this.commandListener2.handleCommand(command);
    }

    /**
     * Moving past the right edge of the text field focuses the smiley button.
     */
    public void onRightEdge() {
        this.setSmileyButtonMode();
    }

    /**
     * "Write Message" is not handled locally, so it reaches commandListener2, except when
     * sendListener is a ChatRoomMenu.
     */
    public void onSelect() {
        if (this.sendListener instanceof ChatRoomMenu) {
            return;
        }
        this.handleCommand("Write Message");
    }

    /**
     * With an empty field this opens the editor; otherwise the field's text is sent.
     */
    public void onSpecialKey() {
        if (StringUtil.isEmpty(this.input.getString())) {
            this.getEditor().setText(this.input.getString());
            this.getEditor().show(this.getTitle(), this, this, this.getInputType());
        } else {
            this.onResultMessage(this, this.input.getString());
        }
    }

    /**
     * Cancel still sends whatever is in the field, through onResultMessage.
     */
    public void onCancel() {
        this.onResultMessage(this, this.input.getString());
    }

    /**
     * When this chat was opened from the contacts list and that screen has the returned flag set,
     * back clears the flag and goes to Ads.menu instead of the parent.
     */
    public void goBack() {
        if (this.parentScreen == Ads.contactsForm && Ads.contactsForm.isReturnedFromChat()) {
            Ads.contactsForm.setReturnedFromChat(false);
            Ads.menu.showScreen();
        } else {
            super.goBack();
        }
    }

    /**
     * Created on first use; the numeric choice from isNumericInput is fixed at that moment.
     */
    protected TextEditor getEditor() {
        if (this.editor == null) {
            this.editor = new TextEditor(this.isNumericInput());
        }
        return this.editor;
    }

    protected abstract boolean isNumericInput();

    public void setSendListener(final ActionListener sendListener) {
        this.sendListener = sendListener;
    }

    public void setCommandListener2(final CommandTarget commandListener) {
        this.commandListener2 = commandListener;
    }
}
