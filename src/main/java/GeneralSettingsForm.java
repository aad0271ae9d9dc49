/**
 * A settings screen whose drop-downs mirror display options held in DeviceInfo and Settings.
 * loadSettings copies the stored values into the fields and shows the screen. Text size and live
 * edit changes apply at once through onSelectionChanged. The other fields are stored by
 * saveSettings when goBack leaves the screen, and goBack also sends the full settings list to the
 * server.
 */
public class GeneralSettingsForm extends ListScreen2 implements ItemListener, SelectionListener, ActionListener {

    /**
     * Font size when the first form was built in this run; Integer.MAX_VALUE marks it as unset,
     * and it decides whether a size change needs the restart message.
     */
    private static int originalFontSize = Integer.MAX_VALUE;
    private DropDownField showPicsItem = new DropDownField("Show Profile Pics");
    private DropDownField chatColourItem = new DropDownField("Chat Colour");
    /**
     * Built with this form as its listener, as is liveEditItem, so their changes arrive in
     * onSelectionChanged.
     */
    private DropDownField textSizeItem = new DropDownField("Text Size", this);
    private DropDownField showOfflineItem = new DropDownField("Show Offline Friends");
    private DropDownField liveEditItem;

    public GeneralSettingsForm() {
        super("General Settings");

        if (originalFontSize == Integer.MAX_VALUE) {
            originalFontSize = DeviceInfo.getFontSize();
        }

        showPicsItem.addOption("Yes");
        showPicsItem.addOption("No");
        // Profile pictures are read here at construction, not in loadSettings.
        showPicsItem.setText((DeviceInfo.isShowPics()) ? "Yes" : "No");
        appendItem(showPicsItem);

        chatColourItem.setDisplayMode(2);
        for (int i = 0; i < ThemeManager.colorNames.length; i++) {
            chatColourItem.addMenuEntry(new ChoiceOption(
                    ThemeManager.colorNames[i], ThemeManager.palette[i]));
        }
        appendItem(chatColourItem);


        // Live Edit appears only outside debug mode and when getLeso is true; otherwise
        // liveEditItem stays null, and each later use checks for that.
        if (!AppServices.getPlatform().isDebugMode() && Settings.getLeso()) {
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
        // The stored colour and size numbers are used as indexes, so they must lie within
        // colorNames and sizeNames.
        chatColourItem.setText(ThemeManager.
                colorNames[DeviceInfo.getTextColor()]);
        textSizeItem.setText(ThemeManager.
                sizeNames[DeviceInfo.getFontSize()]);
        showOfflineItem.setText(DeviceInfo.isShowOfflineFriends()
                ? "Yes" : "No");
        if (!AppServices.getPlatform().isDebugMode() && liveEditItem != null) {
            liveEditItem.setText(Settings.isLes() ? "Yes" : "No");
        }
        focusItem(showPicsItem);
        setParentScreen(parent);
        super.showScreen();
    }

    private void saveSettings() {

        DeviceInfo.setTextColor(chatColourItem.
                getSelectedIndex());
        // The friends list is rebuilt only when the offline setting changes, and the check must come
        // before the new value is stored.
        if (showOfflineItem.getText().equals("Yes") != DeviceInfo.isShowOfflineFriends()) {
            ListScreen.rebuildChatList();
        }
        DeviceInfo.setShowOfflineFriends(showOfflineItem.getText().equals("Yes"));
        if (!AppServices.getPlatform().isDebugMode() && liveEditItem != null) {
            Settings.setLes((liveEditItem.
                    getText().equals("Yes")));
        }
        DeviceInfo.setShowPics(showPicsItem.getText().equals("Yes"));
        // The server gets nine values in a fixed order: a platform tag, colour index, style name,
        // show offline, two fixed false flags, font size, live edit and show pictures.
        ServerConnection.getInstance().sendSs(new String[]{"J2ME", String.valueOf(
                    DeviceInfo.getTextColor()),
                    ThemeManager.getStyleName(), StringUtil.booleanToString(
                    DeviceInfo.isShowOfflineFriends()),
                    StringUtil.booleanToString(false),
                    StringUtil.booleanToString(false),
                    String.valueOf(
                    DeviceInfo.getFontSize()), StringUtil.booleanToString(
                    Settings.isLes()),
                    StringUtil.booleanToString(DeviceInfo.isShowPics())});
    }

    public void goBack() {
        saveSettings();
        super.goBack();
    }

    public void onResultMessage(Object owner, String text) {
    }

    public void onResult(Object owner) {
    }

    public void onSelectionChanged(DropDownField field, String selection) {
        if (field == liveEditItem) {
            Settings.setLes(liveEditItem.
                    getText().equals("Yes"));
        } else if (field == textSizeItem) {
            // Picking the size that is already stored does nothing.
            if (DeviceInfo.getFontSize() == textSizeItem.getSelectedIndex()) {
                return;
            }
            DeviceInfo.setFontSize(textSizeItem.getSelectedIndex());
            // The message and the cache flushes happen only when the new size differs from the
            // size at first construction. Example: starting at index 1, picking 2 shows the
            // message, and picking 1 again saves it silently.
            if (originalFontSize != DeviceInfo.getFontSize()) {
                showTimedMessage("ChatHub",
                        "Your font size has been changed to "
                        + ThemeManager.sizeNames[textSizeItem.getSelectedIndex()]
                        + ". Please restart ChatHub for this to take effect.",
                        -1);
                EmoticonStore.getInstance().flush();
                EmoticonCache.getInstance().clearAll();
            }
        }
    }

    public void onItemAction(ListItem item) {
        // Any item action leaves the screen, and leaving saves the settings.
        goBack();
    }
}
