/**
 * Builds the main menu from fixed labels and opens a screen based on the label of the selected
 * item, reached by select, a command, or digit keys '1' to '9'. It adds and removes a
 * connection-status entry based on the ServerConnection state, and an upgrade entry on request. It
 * also sets badge icons on the Friends, News and Fastlane entries. Fastlane is left out when the
 * menu is built and is added later by addFastlaneItem.
 */
public class MainMenuScreen extends ListScreen2 implements ItemListener, CommandTarget {
    private final CheckItem connectionStatusItem;
    private final CheckItem upgradeItem;
    private OptionItem chatsItem;
    private OptionItem friendsItem;
    private OptionItem newsItem;
    private OptionItem fastlaneItem;

    public MainMenuScreen() {
        super(DeviceInfo.getUsername());
        // Built once and appended only when updateConnectionStatus needs it.
        this.connectionStatusItem = new CheckItem("Cannot connect", "Select", 31, this);
        this.upgradeItem = new CheckItem("Upgrade available", "Select", 13, false, true, this);
        String[] mainMenuItems = {"Chats", "Friends", "Talkzo Rooms", "My Profile", "Fastlane", "Talkzo News", "Get TalkzoCredits",
                "Settings", "Switch Accounts"};
        for (int i = 0; i < mainMenuItems.length; i++) {
            String mainMenuItem = mainMenuItems[i];
            // Labels are compared with == against literals from this same class, which Java
            // interns, so the comparisons match. Fastlane is always skipped here, and Switch
            // Accounts is skipped when the platform has a preset login.
            if (!(mainMenuItem == "Switch Accounts" && AppServices.getPlatform().hasPresetLogin()) && mainMenuItem != "Fastlane") {
                // The id is the label's array index, so the ids skip 4 where Fastlane is left out.
                OptionItem item = new OptionItem(mainMenuItem, i, this);
                appendItem(item);
                if (mainMenuItem == "Chats") {
                    this.chatsItem = item;
                    this.chatsItem.setCheckable();
                } else if (mainMenuItem == "Friends") {
                    this.friendsItem = item;
                } else if (mainMenuItem == "Talkzo News") {
                    this.newsItem = item;
                } else if (mainMenuItem == "Fastlane") {
                    this.fastlaneItem = item;
                }
            }
        }
        updateConnectionStatus();
    }

    public void refreshTitle() {
        setTitle(DeviceInfo.getDisplayName());
    }

    public void updateFriendsBadge() {
        int icon = -1;
        if (ContactEntry.hasTemporary()) {
            icon = 12;
        }
        this.friendsItem.setRightIcon(icon);
    }

    public void updateNewsBadge(boolean badge) {
        int icon = -1;
        if (badge) {
            icon = 10;
        }
        this.newsItem.setRightIcon(icon);
    }

    public void updateFastlaneBadge() {
        int icon = -1;
        // fastlaneItem is null until addFastlaneItem runs, so call this only after that.
        if (FastlaneStore.isDirty()) {
            icon = 33;
        }
        this.fastlaneItem.setRightIcon(icon);
    }

    public void addFastlaneItem() {
        if (this.fastlaneItem != null) {
            return;
        }
        // Inserting at position 4 puts Fastlane after My Profile, matching its place in the label
        // array.
        this.fastlaneItem = new OptionItem("Fastlane", 4, this);
        insertItem(this.fastlaneItem, 4);
        // Refocuses the same index, so the focus now lands on whatever item sits there after the
        // insert.
        setFocusedItem(this.focusIndex);
    }

    public void handleCommand(String command) {
        onSelect();
    }

    public void onSelect() {
        selectItem(this.focusIndex);
    }

    /**
     * These index-to-screen mappings follow the shortcut help (shortcutNames), not the menu order built in the constructor.
     */
    public void activateItem(int itemIndex) {
        ListScreen2.shortcutHelpVisible = false;
        switch (itemIndex) {
            case 0:
                openScreen("My Profile");
                return;
            case 1:
                openScreen("Talkzo Rooms");
                return;
            case 2:
                openScreen("Chats");
                return;
            case 3:
                openScreen("Get TalkzoCredits");
                return;
            case 4:
                ListScreen2.showPresenceMenu(Ads.menu);
                return;
            default:
                return;
        }
    }

    private void selectItem(int index) {
        // Items are found by position and dispatched by their text, so a label not listed in
        // openScreen does nothing.
        ListItem item = getItem(index);
        if (item == null) {
            return;
        }
        openScreen(item.getText());
    }

    private void openScreen(String text) {
        if ("Chats".equals(text)) {
            Ads.listScreen.showScreen();
        } else if ("Friends".equals(text)) {
            Ads.contactsForm.showScreen();
        } else if ("Talkzo Rooms".equals(text)) {
            ChatRoom.refreshChat();
        } else if ("My Profile".equals(text)) {
            new ProfileScreen(this).showScreen();
            ServerConnection.getInstance().sendPaig(DeviceInfo.getUsername());
            ServerConnection.getInstance().sendMpg();
        } else if ("Fastlane".equals(text)) {
            FastlaneScreen.getInstance().showScreen();
        } else if ("Talkzo News".equals(text)) {
            // News and Switch Accounts are blocked unless checkReady passes.
            if (!ServerConnection.getInstance().checkReady()) {
                return;
            }
            NewsScreen.getInstance().showScreen();
        } else if ("Get TalkzoCredits".equals(text)) {
            Ads.showGoCredits(this);
        } else if ("Settings".equals(text)) {
            new SettingsScreen().showScreen();
        } else if ("Switch Accounts".equals(text)) {
            if (!ServerConnection.getInstance().checkReady()) {
                return;
            }
            // Switch Accounts sets stage field 6, shows a progress screen and moves the connection
            // to state 8.
            DeviceInfo.setStageField(6);
            ProgressScreen.getInstance().setTextContent("Logging out");
            ProgressScreen.getInstance().showScreen();
            ServerConnection.getInstance().setState(8);
        }
    }

    public void handleKeyEvent(int keyCode, int modifiers) {
        // Shortcut handling comes first; only unhandled keys reach the digit or default paths.
        if (this.shortcutsEnabled && handleShortcutKey(keyCode)) {
            requestFullRedraw();
        } else if (keyCode < 49 || keyCode >= 58) {
            super.handleKeyEvent(keyCode, modifiers);
        } else {
            // Keys '1'..'9' pick the matching menu entry
            selectItem(keyCode - 49);
        }
    }

    public void onItemAction(ListItem item) {
        if (item == this.connectionStatusItem) {
            ListScreen2.showConnectionStatus();
        } else if (item == this.upgradeItem) {
            Ads.showUpdatePrompt();
        }
    }

    public void updateConnectionStatus() {
        boolean shouldDisplay = false;
        // States 1 and 4, and state 2 while not active, show the entry. State 2 while active
        // removes it, and any other state leaves the list unchanged.
        switch (ServerConnection.getInstance().getConnectionState()) {
            case 1:
                this.connectionStatusItem.setText("Connecting");
                shouldDisplay = true;
                break;
            case 2:
                if (ServerConnection.getInstance().isActive()) {
                    removeItem(this.connectionStatusItem);
                    break;
                } else {
                    this.connectionStatusItem.setText("Connecting");
                    shouldDisplay = true;
                    break;
                }
            case 4:
                this.connectionStatusItem.setText("Cannot connect");
                shouldDisplay = true;
                break;
        }
        if (shouldDisplay) {
            this.connectionStatusItem.setIcon(DeviceInfo.getInstance().getIndex());
            // The contains check stops the entry from being appended twice.
            if (!this.items.contains(this.connectionStatusItem)) {
                appendItem(this.connectionStatusItem);
            }
        }
        AppServices.getScreen().notifyMain();
    }

    public void addUpgradeItem() {
        // Adds the entry at most once.
        if (indexOfItem(this.upgradeItem) != -1) {
            return;
        }
        appendItem(this.upgradeItem);
    }
}
