/**
 * Shows the user's own profile from DeviceInfo and offers a menu of profile actions.
 * refreshContent rebuilds the menu and the whole item list on showNotify, on connect and
 * disconnect, after a status change and through refreshIfShown. It does nothing until DeviceInfo
 * has a full name; onShow turns on loading in that case, and a later refresh turns it off.
 * handleCommand runs each menu entry once the connection is ready; verification chains two
 * NavigationForm dialogs through VerifyCancelHandler and VerifySmsHandler.
 */
public class ProfileScreen extends ListScreen2
        implements CommandTarget, ScreenListener, ActionListener {

    /** Progress bar for star level */
    private ValueItem starGauge = new ValueItem("Star Progress", 100, ThemeManager.plainStyleAlt);
    private AvatarItem avatarField = new AvatarItem(DeviceInfo.getInstance(), (byte) 1);
    private StatusItem statusField = StatusItem.createIconLabel(null);
    /**
     * These label items are created once and only their text and icon change, so refreshContent
     * can append the same objects again after clear().
     */
    private LabelItem2 genderLabel = new LabelItem2("Gender:", -1, null);
    private LabelItem2 ageLabel = new LabelItem2("Age:", -1, null);
    private LabelItem2 locationLabel = new LabelItem2("Location:", -1, null);
    private LabelItem2 relationshipLabel = new LabelItem2("Relationship:", -1, null);
    private LabelItem2 lookingForLabel = new LabelItem2("Looking For:", -1, null);
    private LabelItem2 roomsNickLabel = new LabelItem2("Rooms Nick:", -1, null);
    private LabelItem2 usernameLabel = new LabelItem2("Username:", -1, null);
    private LabelItem2 verifiedLabel = new LabelItem2("Verified:", -1, null);
    private LabelItem2 starLabel = new LabelItem2("Star:", -1, null);
    private LabelItem2 goCreditsLabel = new LabelItem2("GoCredits:", 13, null);
    private LabelItem2 numberLabel = new LabelItem2("Number:", -1, null);
    /**
     * Built on first use by getStatusForm and reused after that.
     */
    private TextEditor statusForm;

    /**
     * @param originatingScreen The screen to show if the user presses Back.
     */
    public ProfileScreen(ListScreen2 originatingScreen) {
        super("Parlo Profile", 28);

        setParentScreen(originatingScreen);
        setWrapNavigation(false);
        commandLabel = "Edit";
        backLabel = "Back";
        buildMenu();
    }

    /**
     * Does nothing unless the current screen is a ProfileScreen, so it can be called after any
     * DeviceInfo change.
     */
    public static void refreshIfShown() {
        if (!(AppServices.getScreen().getCurrentScreen() instanceof ProfileScreen)) {
            return;
        }

        ProfileScreen instance = (ProfileScreen) AppServices.getScreen().getCurrentScreen();
        instance.refreshContent();
    }

    private void buildMenu() {
        // The menu is cleared first because refreshContent calls this again; Verify Number and its
        // separator are added only while the number is not verified.
        clearMenuItems();
        addMenuItem("Update Status");
        addMenuItem("Update Photos");
        addMenuItem("Update Presence");
        addSeparatorItem();
        addMenuItem("Edit Profile");
        addMenuItem("Get GoCredits");
        addSeparatorItem();
        addMenuItem("View Photos");
        addMenuItem("View Star Progress");
        if (!DeviceInfo.isVerified()) {
            addSeparatorItem();
            addMenuItem("Verify Number");
        }
        setCommandListener(this);
    }

    /**
     * Updates the data on this screen with the newest data from DeviceInfo.
     */
    public void refreshContent() {
        // onShow turns loading on in this case, and it stays on until a later call finds a full
        // name.
        if (DeviceInfo.getFullName() == null) {
            // Nothing to show yet
            return;
        }

        buildMenu();
        clear();

        avatarField.update();
        genderLabel.setText(DeviceInfo.getGender());
        ageLabel.setText(DeviceInfo.getAge());
        locationLabel.setText(DeviceInfo.getLocation());
        usernameLabel.setText(DeviceInfo.getUsername());
        // A value of 0 shows "-", and any other value indexes the matching StatusTexts array; e.g.
        // relationship 2 shows relationshipStatuses[2].
        relationshipLabel.setText(DeviceInfo.getRelationship() == 0 ? "-" : StatusTexts.relationshipStatuses[DeviceInfo.getRelationship()]);
        lookingForLabel.setText(DeviceInfo.getLookingFor() == 0 ? "-" : StatusTexts.friendshipTypes[DeviceInfo.getLookingFor()]);

        appendItem(avatarField);
        // Only for star levels of 15 and up does a label with the star name go right under the
        // avatar.
        if (isMaxStar(DeviceInfo.getStarLevel())) {
            appendItem(starIcon(DeviceInfo.getStarLevel()));
        }

        if (DeviceInfo.getInstance().getSize2() > 0) {
            appendItem(new LabelItem2((String) null, 18, StringUtil.formatCount(DeviceInfo.getInstance().getSize2()), ThemeManager.getListSelectedColor(), ThemeManager.getAccentColor()));
            appendItem(new SeparatorItem(true, 0, 0));
        }
        // The status line and its separator are skipped when the status message is empty.
        if (!StringUtil.isEmpty(DeviceInfo.getStatusMessage())) {
            statusField.setText(DeviceInfo.getStatusMessage());
            appendItem(statusField);
            appendItem(new SeparatorItem(true, 0, 0));
        }
        appendItem(usernameLabel);
        appendItem(genderLabel);
        appendItem(ageLabel);
        appendItem(locationLabel);
        appendItem(relationshipLabel);
        appendItem(lookingForLabel);

        appendItem(new SpacerItem());
        TextItem3 menu = new TextItem3("Verified",  ThemeManager.getScrollbarThumbColor());
        menu.setLayout(2);
        appendItem(menu);
        appendItem(new SpacerItem());
        // Icon 47 goes with the verified text and 48 with instructions; those instructions name
        // the Verify Number entry, which buildMenu adds only in the unverified case.
        int verifiedIcon = DeviceInfo.isVerified() ? 47 : 48;
        String verifiedText = DeviceInfo.isVerified() ? "Verified. You have verified your mobile number with Parlo."
                : "Not verified. You have not verified your mobile number with Parlo. Click Edit then Verify Number to verify.";
        verifiedLabel.setIcon(verifiedIcon);
        verifiedLabel.setText(verifiedText);
        appendItem(verifiedLabel);

        appendItem(new SpacerItem());
        TextItem3 info = new TextItem3("Parlo Rooms Information", ThemeManager.getScrollbarThumbColor());
        info.setLayout(2);
        appendItem(info);
        appendItem(new SpacerItem());
        // starLevelNames is indexed directly by the level here and in handleCommand, so the level
        // must lie within that array.
        starLabel.setIcon(StringUtil.getStarIconId(DeviceInfo.getStarLevel()));
        starLabel.setText(StatusTexts.starLevelNames[DeviceInfo.getStarLevel()]);
        roomsNickLabel.setText(DeviceInfo.getRoomName());
        appendItem(starLabel);
        appendItem(roomsNickLabel);

        appendItem(new SpacerItem());
        TextItem3 privateInfo = new TextItem3("Private Information", "(only you can see this)", ThemeManager.getScrollbarThumbColor());
        privateInfo.setLayout(2);
        appendItem(privateInfo);
        appendItem(new SpacerItem());
        numberLabel.setText(DeviceInfo.getMobileNumber());
        goCreditsLabel.setText(String.valueOf(DeviceInfo.getGoCredits()));
        appendItem(numberLabel);
        // The GoCredits line appears only while the connection is active; the number line is
        // always shown.
        if (ServerConnection.getInstance().isActive()) {
            appendItem(goCreditsLabel);
        }

        // Below level 14 the gauge runs from the current star icon to the next, e.g. level 13
        // shows icons for 13 and 14; from level 14 on there is no gauge.
        if (DeviceInfo.getStarLevel() < 14) {
            starGauge.setValue(DeviceInfo.getStarProgress());
            starGauge.setLeftIcon(StringUtil.getStarIconId(DeviceInfo.getStarLevel()));
            starGauge.setRightIcon(StringUtil.getStarIconId(DeviceInfo.getStarLevel() + 1));
            appendItem(starGauge);
        }

        // Leaving the loading state also moves focus to item 0, which after clear() is the avatar.
        if (isLoading()) {
            setLoading(false);
            setFocusedItem(0);
        }
        setCommandListener(this);
    }

    protected void onShow() {
        // Show loading screen while waiting for profile
        if (DeviceInfo.getFullName() == null) {
            setLoading(true);
        }

        super.onShow();
    }

    /**
     * With showLoading true the loading state is set before showScreen; refreshContent clears it
     * only once DeviceInfo has a full name.
     */
    public void reload(boolean showLoading) {
        if (showLoading) {
            setLoading(true);
        }
        showScreen();
    }

    private TextEditor getStatusForm() {
        if (statusForm == null) {
            statusForm = new TextEditor(false);
        }
        return statusForm;
    }

    public void handleCommand(String cmd) {
        // Every menu entry, even those that only show local data, is blocked while checkReady
        // returns false.
        if (!ServerConnection.getInstance().checkReady()) {
            return;
        }

        if ("Update Photos".equals(cmd)) {
            PhotoAlbumForm albumForm = new PhotoAlbumForm();
            albumForm.setParentScreen(this);
            albumForm.showScreen();
        } else if ("Update Presence".equals(cmd)) {
            ListScreen2.showPresenceMenu(this);
        } else if ("Update Status".equals(cmd)) {
            // The editor is filled with the current status first, so it opens showing that text.
            getStatusForm().setText(DeviceInfo.getStatusMessage());
            // The status text is limited to 100 characters; onResultMessage receives the result.
            getStatusForm().show(getTitle(), this, this, 100);
        } else if ("Edit Profile".equals(cmd)) {
            new EditProfileMenu(this).showScreen();
        } else if ("Get GoCredits".equals(cmd)) {
            Ads.showGoCredits(this);
        } else if ("View Star Progress".equals(cmd)) {
            ListScreen2 starForm = new ListScreen2("Parlo Stars");
            starForm.setWrapNavigation(false);
            // The star screen repeats refreshContent's gauge logic in a fresh ValueItem rather
            // than this screen's starGauge, with the same cut-off at level 14.
            int starLevel = DeviceInfo.getStarLevel();
            starForm.appendItem(new LabelItem2("Current star:", StringUtil.getStarIconId(starLevel), StatusTexts.starLevelNames[starLevel]));
            if (DeviceInfo.getStarLevel() < 14) {
                int nextStar = DeviceInfo.getStarLevel() + 1;
                starForm.appendItem(new LabelItem2("Next star:", StringUtil.getStarIconId(nextStar), StatusTexts.starLevelNames[nextStar]));

                ValueItem gauge = new ValueItem("Star Progress", 100, ThemeManager.plainStyleAlt);
                gauge.setValue(DeviceInfo.getStarProgress());
                gauge.setLeftIcon(StringUtil.getStarIconId(DeviceInfo.getStarLevel()));
                gauge.setRightIcon(StringUtil.getStarIconId(DeviceInfo.getStarLevel() + 1));
                starForm.appendItem(gauge);
            }

            starForm.appendItem(new SpacerItem());
            TextItem3 title = new TextItem3("Boost Your Star", ThemeManager.getScrollbarThumbColor());
            title.setLayout(2);
            starForm.appendItem(title);
            // Long or short help text is chosen by HistoryStack.isEnabled, the same flag that
            // decides whether verification is offered.
            starForm.addLines(HistoryStack.isEnabled() ?
                    StatusTexts.starHelpLong : StatusTexts.starHelpShort);

            starForm.appendItem(new SpacerItem());
            starForm.appendItem(new SpacerItem());
            TextItem3 title2 = new TextItem3("Parlo Star Levels", ThemeManager.getScrollbarThumbColor());
            title2.setLayout(2);
            starForm.appendItem(title2);
            starForm.appendItem(new SpacerItem());
            // The last three names are left out of the level list; e.g. an array of 18 names would
            // list levels 0 to 14.
            int starLevelCount = StatusTexts.starLevelNames.length - 3;
            for (int i = 0; i < starLevelCount; i++) {
                starForm.appendItem(new CheckItem(StatusTexts.starLevelNames[i], "", StringUtil.getStarIconId(i), null));
            }

            starForm.setParentScreen(AppServices.getScreen().getCurrentScreen());
            starForm.showScreen();
        } else if (cmd == "View Photos") {
            new PhotoViewer(DeviceInfo.getInstance(), true).showScreen();
        } else if ("Verify Number".equals(cmd)) {
            // Without HistoryStack enabled, only an unsupported-country message appears; otherwise
            // entry 0 supplies the SMS tariff.
            if (!HistoryStack.isEnabled()) {
                ListScreen2.showMessage("Verify", "Unfortunately verification is not supported in your country yet.");
            } else {
                GetterItem smsTariff = HistoryStack.get(0);
                VerifySmsHandler smsHandler = new VerifySmsHandler(this, smsTariff);
                // The SMS confirmation text, with the number and the cost from getFieldType, is
                // built first because its NavigationForm must exist before the first dialog's
                // handler can open it.
                String text = StringUtil.format(
                        "You are about to send an SMS to verify your number ({0}).\n" +
                        "This will cost {1}.\n\n" +
                        "Verify now?", DeviceInfo.getMobileNumber(), smsTariff.getFieldType());
                NavigationForm smsConfirm = new NavigationForm(smsHandler, "Verify", text);
                VerifyCancelHandler verifyPrompt = new VerifyCancelHandler(this, smsConfirm);
                String text2 = StringUtil.format(
                        "The mobile number linked with your profile ({0}) has not been verified.\n\n" +
                        "To verify this mobile number press *Verify* below.\n\n" +
                        "If this mobile number is not correct please choose Edit Profile then Your Mobile Number.", DeviceInfo.getMobileNumber());
                // Only the first dialog is shown here; VerifyCancelHandler shows smsConfirm when
                // Verify is pressed.
                ListScreen2.showDialog(new NavigationForm(verifyPrompt, "Verify", text2));
            }
        }
    }

    public void startSelectMode() {
        setCommandListener(this);
        super.startSelectMode();
    }

    /**
     * activeCommands is rebuilt from the current menu items, so it reflects the latest buildMenu.
     */
    public void updateCommands() {
        activeCommands = new ItemList(menuItems);
    }

    public void onSelect() {
        if (activeCommands.size() != 1) {
            startSelectMode();
        }
    }

    /**
     * Sends the new status to the server, stores it in DeviceInfo, then rebuilds the screen so the
     * status line shows it.
     */
    public void onResultMessage(Object item, String newStatus) {
        ServerConnection.getInstance().sendStu(newStatus);
        DeviceInfo.setStatusMessage(newStatus);

        refreshContent();
    }

    public void onResult(Object item) {
    }

    public void hideNotify() {
        super.hideNotify();

        ServerConnection.getInstance().removeListener(this);
    }

    /**
     * Registers for connection events, which hideNotify removes again, and rebuilds the content
     * each time the screen becomes visible.
     */
    public void showNotify() {
        ServerConnection.getInstance().addListener(this);

        refreshContent();
    }

    /**
     * Connect and disconnect both rebuild, since the GoCredits line depends on isActive.
     */
    public void onConnected() {
        refreshContent();
    }

    public void onDisconnected() {
        refreshContent();
    }

    private static boolean isMaxStar(int starLevel) {
        return starLevel >= 15;
    }

    private static StatusItem starIcon(int starLevel) {
        return StatusItem.createTextLabel(StatusTexts.starLevelNames[starLevel]);
    }

}
