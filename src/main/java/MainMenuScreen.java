/**
 * Main menu built from a fixed list of entries plus optional connection-status and upgrade rows.
 */
public class MainMenuScreen extends BaseScreen implements ItemActionListener, MenuHandler {
    private final StatusItem connectionStatusItem;
    private final StatusItem upgradeItem;
    private MenuItem chatsItem;
    private MenuItem friendsItem;
    private MenuItem newsItem;
    private MenuItem fastlaneItem;

    public MainMenuScreen() {
        super(AccountSettings.getUsername());
        this.connectionStatusItem = new StatusItem("Cannot connect", "Select", 31, this);
        this.upgradeItem = new StatusItem("Upgrade available", "Select", 13, false, true, this);
        String[] mainMenuItems = {"Chats", "Friends", "Talkzo Rooms", "My Profile", "Fastlane", "Talkzo News", "Get TalkzoCredits",
                "Settings", "Switch Accounts"};
        for (int i = 0; i < mainMenuItems.length; i++) {
            String mainMenuItem = mainMenuItems[i];
            // Identity comparison works here because every name is a string literal from the array
            // above; Fastlane is always skipped here and added later through addFastlaneItem.
            if (!(mainMenuItem == "Switch Accounts" && DisplayManager.getInstance().isAccountSwitchDisabled()) && mainMenuItem != "Fastlane") {
                // Each item keeps its index in the full list, so the indices stay the same even
                // when some entries are skipped.
                MenuItem item = new MenuItem(mainMenuItem, i, this);
                addItem(item);
                if (mainMenuItem == "Chats") {
                    this.chatsItem = item;
                    this.chatsItem.setHighlighted();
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
        setTitle(AccountSettings.getDisplayName());
    }

    public void updateFriendsBadge() {
        int icon = -1;
        if (FriendRequests.hasPending()) {
            icon = 12;
        }
        // friendsItem is always created in the constructor, so no null check is needed here.
        this.friendsItem.setBadgeIcon(icon);
    }

    public void updateNewsBadge(boolean badge) {
        int icon = -1;
        if (badge) {
            icon = 10;
        }
        this.newsItem.setBadgeIcon(icon);
    }

    public void updateFastlaneBadge() {
        int icon = -1;
        if (FastlaneFeed.hasUpdates()) {
            icon = 33;
        }
        // fastlaneItem is null until addFastlaneItem runs, so this must only be called after that.
        this.fastlaneItem.setBadgeIcon(icon);
    }

    public void addFastlaneItem() {
        if (this.fastlaneItem != null) {
            return;
        }
        this.fastlaneItem = new MenuItem("Fastlane", 4, this);
        // Inserted at position 4; the selection is set again because the insert moves the later
        // rows.
        insertItem(this.fastlaneItem, 4);
        setSelectedIndex(this.selectedIndex);
    }

    public void handleCommand(String command) {
        onSelect();
    }

    public void onSelect() {
        selectItem(this.selectedIndex);
    }

    /**
     * These index-to-screen mappings differ from the menu order built in the constructor.
     */
    public void activateItem(int itemIndex) {
        BaseScreen.menuVisible = false;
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
                BaseScreen.switchTo(DisplayManager.getCanvas().getHomeScreen());
                return;
            default:
                return;
        }
    }

    private void selectItem(int index) {
        ScreenItem item = getItem(index);
        if (item == null) {
            return;
        }
        openScreen(item.getText());
    }

    private void openScreen(String text) {
        if ("Chats".equals(text)) {
            App.chatsScreen.showScreen();
        } else if ("Friends".equals(text)) {
            App.friendsScreen.showScreen();
        } else if ("Talkzo Rooms".equals(text)) {
            Rooms.refreshChat();
        } else if ("My Profile".equals(text)) {
            new ProfileScreen(this).showScreen();
            ConnectionManager.getInstance().sendPaig(AccountSettings.getUsername());
            ConnectionManager.getInstance().sendMpg();
        } else if ("Fastlane".equals(text)) {
            FastlaneScreen.getInstance().showScreen();
        } else if ("Talkzo News".equals(text)) {
            if (!ConnectionManager.getInstance().checkReady()) {
                return;
            }
            NewsScreen.getInstance().showScreen();
        } else if ("Get TalkzoCredits".equals(text)) {
            App.openCredits(this);
        } else if ("Settings".equals(text)) {
            new SettingsScreen().showScreen();
        } else if ("Switch Accounts".equals(text)) {
            if (!ConnectionManager.getInstance().checkReady()) {
                return;
            }
            AccountSettings.setPendingState(6);
            ProgressScreen.getInstance().setTextContent("Logging out");
            ProgressScreen.getInstance().showScreen();
            ConnectionManager.getInstance().setState(8);
        }
    }

    public void handleKeyEvent(int keyCode, int modifiers) {
        if (this.shortcutsEnabled && handleShortcutKey(keyCode)) {
            requestFullRedraw();
        } else if (keyCode < 49 || keyCode >= 58) {
            super.handleKeyEvent(keyCode, modifiers);
        } else {
            // Keys '1'..'9' pick the matching menu entry
            selectItem(keyCode - 49);
        }
    }

    public void onItemAction(ScreenItem item) {
        if (item == this.connectionStatusItem) {
            BaseScreen.showConnectionStatus();
        } else if (item == this.upgradeItem) {
            App.startUpgrade();
        }
    }

    public void updateConnectionStatus() {
        boolean shouldDisplay = false;
        switch (ConnectionManager.getInstance().getConnectionState()) {
            case 1:
                this.connectionStatusItem.setText("Connecting");
                shouldDisplay = true;
                break;
            case 2:
                // In state 2 the status row is removed only when the connection is active;
                // otherwise it shows "Connecting".
                if (ConnectionManager.getInstance().isActive()) {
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
            this.connectionStatusItem.setStatusIcon(AccountSettings.getCurrentStatus().getIcon());
            // Prevents adding the status row twice when the status is updated repeatedly.
            if (!this.items.contains(this.connectionStatusItem)) {
                addItem(this.connectionStatusItem);
            }
        }
        DisplayManager.getCanvas().requestFullRedraw();
    }

    public void addUpgradeItem() {
        if (indexOfItem(this.upgradeItem) != -1) {
            return;
        }
        addItem(this.upgradeItem);
    }
}
