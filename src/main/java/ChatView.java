/**
 * Shows one conversation with a ChatRoom2 contact. An AvatarItem header is painted under the title
 * bar, and a type-specific icon is drawn at the right end of the title. Incoming events become
 * list items, preceded by a time-gap system message when needed. Key and pointer input marks
 * visible media lines as read. The constructor registers the screen with ServerConnection, so
 * connection changes rewrite the header status. contentTop and viewportHeight depend on the header
 * height: they are set in the constructor and adjusted again in shiftItem.
 */
public class ChatView extends AbstractChatScreen implements ScreenListener {

    private AvatarItem messageBox;
    private ChatRoom2 contact;
    /**
     * -1 means no pending position. Otherwise showNotify focuses this index once and then resets
     * it to -1.
     */
    private int pendingScroll = -1;
    /**
     * Read only by goBack. When true and the input is empty, leaving the screen clears the
     * contact's flag.
     */
    protected boolean closeWhenEmpty = true;
    /**
     * -1 means drawTitleBar draws no icon.
     */
    private int categoryIcon = -1;

    public ChatView(ChatRoom2 source) {
        super("ChatApp", source, source, false);
        
        // Types -6, 0, 1 to 3, and 5 pick an icon. Any other type leaves categoryIcon at -1, so no
        // icon is drawn.
        switch (source.getType()) {
            case -6:
                setCategoryIcon(22);
                break;
            case 0:
                setCategoryIcon(24);
                break;
            case 1:
            case 2:
            case 3:
                setCategoryIcon(25);
              break;
            case 5:
                setCategoryIcon(26);
              break;
        }
        
        this.contact = source;
        this.messageBox = new AvatarItem(source, (byte) 0);
        this.messageBox.setParent(this);
        // Content starts below the header. The viewport is what remains of the screen between
        // contentTop and the bottom bar; for example, 320 - 80 - 30 gives 230.
        this.contentTop += messageBox.getHeight();
        this.viewportHeight = DisplayBase2.screenHeight - this.contentTop -
                              this.bottomBarHeight;

        // Registration is what makes onConnected and onDisconnected refresh the header status.
        ServerConnection.getInstance().addListener(this);
    }

    protected int getInputType() {
        return 1000;
    }

    protected boolean isNumericInput() {
        return false;
    }

    public void drawTitleBar(Painter painter, String title) {
        super.drawTitleBar(painter, title);
        if (categoryIcon != -1) {
            // x is two pixels from the right edge and y is half the title bar height.
            ThemeManager.drawIcon(painter, categoryIcon, DisplayBase2.screenWidth - 2, titleBarHeight >> 1, 10);
        }

        // The origin moves below the title bar so the header paints there. The translation is not
        // undone in this method.
        painter.translate(0, titleBarHeight);
        messageBox.paint(painter, DisplayBase2.screenWidth,
                         messageBox.getHeight(), false);
    }

    /**
     * The contact type's icon, drawn at the right end of the title bar.
     */
    private void setCategoryIcon(int icon) {
        this.categoryIcon = icon;
    }

    /**
     * Scans from the newest item back. A TextLine returns its source. The first ProgressItem met
     * ends the scan: it returns its source only if that is a BinaryMessage or VoiceNote, otherwise
     * null. Other item types are skipped.
     */
    private ScreenBase findLastEvent() {
        for (int i = size() - 1; i >= 0; i--) {
            ListItem item = getItem(i);
            if (item instanceof TextLine) {
                return ((TextLine) item).getSource();
            } else if (item instanceof ProgressItem) {
                Object data = ((ProgressItem)item).getSource();
                if (data instanceof BinaryMessage) {
                    return (BinaryMessage)data;
                } else if (data instanceof VoiceNote) {
                    return (VoiceNote)data;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Adds a time-gap notice before the event. With no earlier event, the gap is measured from
     * now. Otherwise the notice appears only after 30 or more whole minutes: 45 minutes gives
     * 2,700,000 / 60000 = 45 and adds one, while 29m59s truncates to 29 and adds none.
     */
    public void onItemChanged(ScreenBase event) {
        long lastTime = -1;
        ScreenBase previous = findLastEvent();
        if (previous != null) {
            lastTime = previous.getTime();
        }
        
        long currentTime = event.getTime();
        if (lastTime == -1) {
        	showSystemMessage(StringUtil.formatTimeGap(System.currentTimeMillis(), currentTime));
        } else if ((currentTime - lastTime) / 60000 >= 30) {
            showSystemMessage(StringUtil.formatTimeGap(lastTime, currentTime));
        }
        
        // A Screen event contributes only its progress bar. Any other event adds its own list of
        // views.
        if (event instanceof Screen) {
            appendItem(((Screen) event).getProgressBar());
        } else {
            addItems(event.getViews());
        }
    }

    public void openInput() {
        super.openInput();
        if (this.contact.isEstablished()) {
            StatusTicker.addNotice(this.contact, Settings.isLes());
        }
    }

    public void showNotify() {
        super.showNotify();
        updateSoftKeys();
        if (this.pendingScroll == -1) {
            setFocusedItem(size() - 1);
        } else {
            this.setFocusedItem(this.pendingScroll);
            this.pendingScroll = -1;
        }

        // When the contact is not in an active status, the header shows the status label first,
        // and AppEvent 104 on the header is scheduled for 1500 ms later.
        if (!this.contact.isActive2()) {
            messageBox.setText(StringUtil.getStatusLabel(this.contact.getStatusCode()),
                                   0);
            new DelayedTask(new AppEvent(104,
                                              messageBox), 1500L);
        }
        // Runs after focusing, so the items now on screen are the ones marked.
        markAllRead();
    }

    public void setPendingScroll(int index) {
        this.pendingScroll = index;
    }

    public void setCloseWhenEmpty(boolean value) {
        this.closeWhenEmpty = value;
    }

    public void goBack() {
        super.goBack();

        // Unsent text keeps the conversation in ConversationStore. The flag is cleared only for an
        // empty input, so at most one of these branches runs.
        if (this.input.length() > 0) {
            ConversationStore.getInstance().addItem((RoomInfo) this.contact);
        }

        if (this.closeWhenEmpty && this.input.length() == 0) {
            this.contact.setFlag(false);
        }
    }

    public void setInputVisible(boolean value) {
        // Sets the contact's online state. Going offline also clears its status.
        contact.setOnline(value);
        if (!value) {
            contact.clearStatus();
        }
    }

    public void updateStatus() {
        // Active contacts show "Typing..." with style 2; all others show their status name with
        // style 0.
        if (contact.isActive()) {
            messageBox.setText("Typing...", 2);
        } else {
            messageBox.setText(this.contact.getStatusName(),
                                   0);
        }
    }

    public AvatarItem getMessageBox() {
        return messageBox;
    }

    public void showWelcome() {
        if (this.contact.isReady()) {
            showOutgoingAction("Chat started. Press *Write* to send a message.");
        } else {
            showOutgoingAction("Chat started. Press *Menu* to send a message or see profile.");
        }
    }

    public void updateBox() {
        this.messageBox.update();
    }

    public void refreshBox() {
        this.messageBox.update();
    }

    public void shiftItem(ListItem item, int from, int to) {
        // Only header changes matter. With from=40 and to=52, contentTop grows by 12 and the
        // viewport shrinks by 12.
        if (item == this.messageBox) {
            this.contentTop -= from - to;
            this.viewportHeight = DisplayBase2.screenHeight -
                    this.contentTop - this.bottomBarHeight;
        }
    }

    /**
     * The new contact must also implement ActionListener and CommandTarget, or the casts throw
     * ClassCastException.
     */
    public void setContact(ChatRoom2 displayName) {
        this.contact = displayName;
        this.messageBox.setData(displayName);
        this.messageBox.update();
        this.setSendListener((ActionListener) displayName);
        this.setCommandListener2((CommandTarget) displayName);
    }

    public String getLeftLabel() {
        return "Menu";
    }

    public void onConnected() {
        updateStatus();
    }

    public void onDisconnected() {
        updateStatus();
    }

    protected void onPointerHeld(int x, int y) {
        markAllRead();
        super.onPointerHeld(x, y);
    }

    protected void onEmptyAreaTouch(int x, int y) {
        super.onEmptyAreaTouch(x, y);
        handleCommand("View Profile");
    }

    public void handleKeyEvent(int keyCode, int type) {
        markAllRead();
        super.handleKeyEvent(keyCode, type);
    }

    public void handleCommandKey(int keyCode, int type) {
        // A select key that is not also the fire action refreshes the contact and enters select
        // mode. Every other key takes the default handling.
        if (!AppServices.getPlatform().isFireAction(keyCode, type) &&
            AppServices.getPlatform().
            isSelectKey(keyCode, type)) {
            contact.refresh();
            updateCommands();
            startSelectMode();
        } else {
            super.handleCommandKey(keyCode, type);
        }
    }

    /**
     * Overridden to do nothing, so the base class never drops items from this screen.
     */
    protected void trimItems(int excessCount) {
    }

    public boolean isMessageHistory() {
        return false;
    }

    /**
     * Every on-screen TextLine whose source is a MediaItemBase has its state set to 3.
     */
    private void markAllRead() {
        for (int i = 0; i < this.items.size(); i++) {
            ListItem item = (ListItem) this.items.elementAt(i);
            if ((item instanceof TextLine) && item.isVisibleOnScreen()) {
                ScreenBase source = ((TextLine) item).getSource();
                if (source instanceof MediaItemBase) {
                    ((MediaItemBase)source).setState(3);
                }
            }
        }
    }

    public String getSelectedText() {
        return this.contact.getDisplayName();
    }
}
