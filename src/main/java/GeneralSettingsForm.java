public class GeneralSettingsForm extends ListScreen2 implements ItemListener, SelectionListener, ActionListener {

    /**
     * MAX_VALUE marks the startup font size as not yet recorded; it is read once per process, on
     * the first construction.
     */
    private static int originalFontSize = Integer.MAX_VALUE;
    private DropDownField showPicsItem = new DropDownField("Show Profile Pics");
    private DropDownField chatColourItem = new DropDownField("Chat Colour");
    private DropDownField textSizeItem = new DropDownField("Text Size", this);
    private DropDownField showOfflineItem = new DropDownField("Show Offline Friends");
    private DropDownField liveEditItem;

    public GeneralSettingsForm() {
        super("General Settings");

        if (originalFontSize == Integer.MAX_VALUE) {
            originalFontSize = Settings.getFontSize();
        }

        showPicsItem.addOption("Yes");
        showPicsItem.addOption("No");
        showPicsItem.setText((Settings.showProfilePics()) ? "Yes" : "No");
        appendItem(showPicsItem);

        chatColourItem.setDisplayMode(2);
        for (int i = 0; i < Theme.colorNames.length; i++) {
            chatColourItem.addChoice(new ChoiceOption(
                    Theme.colorNames[i], Theme.palette[i]));
        }
        appendItem(chatColourItem);


        // Live Edit exists only outside debug mode and when getLeso is true; later uses check for
        // null.
        if (!Platform.getDisplay().isDebugMode() && AppConfig.getLeso()) {
            liveEditItem = new DropDownField("Live Edit", this);
            liveEditItem.addOption("Yes");
            liveEditItem.addOption("No");
            appendItem(liveEditItem);
        }

        textSizeItem.addOption("Small");
        textSizeItem.addOption("Medium");
        textSizeItem.addOption("Large");

        appendItem(textSizeItem);

        showOfflineItem.addOption("Yes");
        showOfflineItem.addOption("No");
        appendItem(showOfflineItem);

    }

    public void loadSettings(ListScreen2 parent) {
        // The stored colour and size are used as array indexes, so they must lie within the Theme
        // arrays.
        chatColourItem.setText(Theme.
                colorNames[Settings.getChatColour()]);
        textSizeItem.setText(Theme.
                sizeNames[Settings.getFontSize()]);
        showOfflineItem.setText(Settings.showOfflineFriends()
                ? "Yes" : "No");
        if (!Platform.getDisplay().isDebugMode() && liveEditItem != null) {
            liveEditItem.setText(AppConfig.isLes() ? "Yes" : "No");
        }
        focusItem(showPicsItem);
        setParentScreen(parent);
        super.showScreen();
    }

    private void saveSettings() {

        Settings.setChatColour(chatColourItem.
                getSelectedIndex());
        // The chat list is rebuilt only when the offline setting changes, and the check must come
        // before the new value is stored.
        if (showOfflineItem.getText().equals("Yes") != Settings.showOfflineFriends()) {
            ListScreen.rebuildChatList();
        }
        Settings.setShowOfflineFriends(showOfflineItem.getText().equals("Yes"));
        if (!Platform.getDisplay().isDebugMode() && liveEditItem != null) {
            AppConfig.setLes((liveEditItem.
                    getText().equals("Yes")));
        }
        Settings.setShowProfilePics(showPicsItem.getText().equals("Yes"));
        // Values are sent by position, so the order of this array must not change.
        ServerConnection.getInstance().sendSs(new String[]{"J2ME", String.valueOf(
                    Settings.getChatColour()),
                    Settings.getSkinName(), Utils.toFlag(
                    Settings.showOfflineFriends()),
                    Utils.toFlag(false),
                    Utils.toFlag(false),
                    String.valueOf(
                    Settings.getFontSize()), Utils.toFlag(
                    AppConfig.isLes()),
                    Utils.toFlag(Settings.showProfilePics())});
    }

    public void goBack() {
        saveSettings();
        super.goBack();
    }

    public void onChange(Object owner, String text) {
    }

    public void onNotify(Object owner) {
    }

    public void onSelectionChanged(DropDownField field, String selection) {
        if (field == liveEditItem) {
            AppConfig.setLes(liveEditItem.
                    getText().equals("Yes"));
        } else if (field == textSizeItem) {
            // Selecting the current size again does nothing.
            if (Settings.getFontSize() == textSizeItem.getSelectedIndex()) {
                return;
            }
            Settings.setFontSize(textSizeItem.getSelectedIndex());
            // The restart notice and cache flush happen only when the new size differs from the
            // size at startup; returning to it changes the setting silently.
            if (originalFontSize != Settings.getFontSize()) {
                showTimedMessage("ChatHub",
                        "Your font size has been changed to "
                        + Theme.sizeNames[textSizeItem.getSelectedIndex()]
                        + ". Please restart ChatHub for this to take effect.",
                        -1);
                EmoticonStore.getInstance().flush();
                EmoticonCache.getInstance().clearAll();
            }
        }
    }

    public void onItemAction(ListItem item) {
        goBack();
    }
}
