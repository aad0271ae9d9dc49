/**
 * Handles item actions and drop-down changes for several screens, picking the branch by the screen
 * id of the item's parent screen. Each branch reads its input fields from screen properties keyed
 * by their labels and validates them. It then updates DeviceInfo, the room or group objects, or
 * the server connection, and usually goes back to the previous screen. A password change passes
 * through validatePasswordChange, isTooEasyToGuess and checkNewPassword in that order, and only
 * the first error is shown. One shared instance is created on first use by getInstance.
 */
public class AppCommandHandler implements ItemListener, SelectionListener {

    /**
     * Shortest new password accepted; the same number is also built into the length error message.
     */
    final int minPasswordLength = 6;
    
    /**
     * Maps item positions on the sound settings screen to alert indexes: items 0 to 7 map to
     * themselves, while item 8 sets alert 9 and item 9 sets alert 8.
     */
    public static final int[] settingIndexMap = {
        0, 1, 2, 3, 4, 5, 6, 7, 9, 8
    };
    private static AppCommandHandler instance;

    private AppCommandHandler() {
    }

    public void onItemAction(ListItem item) {

        ListScreen2 screen = item.getParent();
        int screenId = screen.getScreenId();
        // Only the GoCredits branch sets this, to the history entry whose text matches the tapped
        // item.
        GetterItem gi = null;

        switch (screenId) {
            case 12:
                // rename private room
                PrivateRoom privroom = (PrivateRoom) screen.getProperty("privateroom");
                // Newlines in the typed name become spaces; unlike the rename in case 13, the text
                // is not trimmed here.
                String title = StringUtil.replace(((TextFieldItem) screen.getProperty("New Name:")).getText(), "\n", " ");
                if (StringUtil.isBlank(title)) {
                    ListScreen2.showMessage("Error", "Fields cannot be blank.");
                    return;
                }
                privroom.rename(title);

                screen.goBack();
                break;

            case 13:
                // The entity being renamed may be a FriendGroup or a ChatRoom2; any other type
                // skips the rename but still goes back.
                Object obj = screen.getProperty("renameEntity");
                title = StringUtil.replace(((TextFieldItem) screen.getProperty("New Name:")).getText(), "\n", " ").trim();
                if (StringUtil.isBlank(title)) {
                    ListScreen2.showMessage("Error", "Fields cannot be blank.");
                    return;
                }
                if (obj instanceof FriendGroup) {
                    FriendGroup topic = (FriendGroup) obj;
                    // An unchanged group name skips every check and the rename, and just returns
                    // to the previous screen.
                    if (!topic.getName().equals(title)) {
                        // "Friends" is refused in any letter case, and any name for which
                        // FriendGroup.exists is true is refused too.
                        if (StringUtil.equalsIgnoreCase("Friends", title) || FriendGroup.containsName(title)) {
                            ListScreen2.showMessage("Error", "Group already exists.");
                            return;
                        }
                        if (StringUtil.equalsIgnoreCase("Friend Requests", title)) {
                            ListScreen2.showMessage("Error", "Cannot create a friends request group.");
                            return;
                        }
                        topic.setName(title);
                        // The friends list is rebuilt so the new group name shows at once.
                        Ads.listScreen.rebuild();
                    }
                } else if (obj instanceof ChatRoom2) {
                    ChatRoom2 privateroom = (ChatRoom2) obj;
                    privateroom.rename(title);
                    Ads.listScreen.rebuild();
                }

                screen.goBack();
                break;

            case 15: // send an amount to a contact
                ChatContact contact = (ChatContact) screen.getProperty("contact");
                TextFieldItem nameField = (TextFieldItem) screen.getProperty("Amount:");
                String amount = nameField.getText();

                // Empty text is refused before the numeric check, so it gets the blank-field
                // message rather than the invalid-value one.
                if (amount.equals("")) {
                    ListScreen2.showMessage("Error", "Fields cannot be blank.");
                    return;
                }

                if (!StringUtil.isNumeric(nameField.getText())) {
                    ListScreen2.showMessage("Error", "Please enter a valid value.");
                    return;
                }

                // The typed amount is sent as text together with the contact's username; then a
                // share item of kind 'R' is added to the contact's conversation and the chat
                // screen is shown.
                ServerConnection.getInstance().sendSusr(nameField.getText(), contact.getUsername());

                contact.onTextMessage(ShareItem.create('R', contact,
                        nameField.getText()));
                contact.getScreen().showScreen();
                break;

            case 16: // Change password form
                TextFieldItem oldField = (TextFieldItem) screen.getProperty("Old Password:");
                TextFieldItem newField = (TextFieldItem) screen.getProperty("New Password:");
                TextFieldItem reconfirmField = (TextFieldItem) screen.getProperty("Confirm Password:");

                // validate the old password and the new password
                String error = validatePasswordChange(oldField, newField, reconfirmField);
                if (error != null) {
                    ListScreen2.showMessage("Error", error);
                    return;
                }

                String password = newField.getText();
                // The new password is stored and saved encrypted before the server is told, and
                // the server gets the value read back from DeviceInfo.
                DeviceInfo.setPassword(password);
                DeviceInfo.savePasswordEncrypted();

                // An all-digit password switches the login screen to PIN mode 1 and any other
                // password sets mode 0; for example "482915" gives 1 and "abc123" gives 0.
                LoginScreen.getInstance().setPinMode(
                        (StringUtil.isNumeric(password)) ? (byte) 1 : (byte) 0);

                // send the new password to the server
                ServerConnection.getInstance().sendSps(DeviceInfo.getPassword());

                screen.goBack();
                return;

            case 17: // Choose presence screen
                CheckItem onlineItem = (CheckItem) screen.getProperty("Online");
                CheckItem awayItem = (CheckItem) screen.getProperty("Away");

                if (item == onlineItem) {
                    // Online maps to 'A' and Away to 'B'; any other item on this screen sets 'X'.
                    DeviceInfo.setStatus('A', true);
                } else if (item == awayItem) {
                    DeviceInfo.setStatus('B', true);
                } else {
                    DeviceInfo.setStatus('X', true);
                }

                screen.goBack();
                break;

            case 18: // help page
                AppServices.getAppHost().platformRequest("http://www.chathub.example/help");
                break;

            case 20: // Get GoCredits
                // Nothing happens unless the server connection reports it is ready.
                if (ServerConnection.getInstance().checkReady()) {
                    gi = null;
                    // The first history entry whose text equals the tapped item's text is used; if
                    // none matches, gi stays null and the general SMS instructions are shown.
                    for (int i = 0; i < HistoryStack.size(); i++) {
                        GetterItem tmpgi = HistoryStack.get(i);
                        if (tmpgi.getText().equals(item.getText())) {
                            gi = tmpgi;
                            break;
                        }
                    }

                    if ((gi != null) && (gi.getType() == 1)) {
                        // The return code of sendSms picks the outcome: 0 also sends the credit
                        // request to the server, 1, 6 and 8 show messages about the failed send,
                        // and any other code shows nothing.
                        switch (AppServices.sendSms(gi.getOwner(), gi.getValue())) {
                            case 1:
                                String body = "SMS was not sent. To send an SMS you have to grant permission to do so.";
                                ListScreen2.showMessage("Get GoCredits", body);
                                break;
                            case 6:
                                ListScreen2.showMessage("Get GoCredits", "Your phone is not able to send SMS messages in ChatHub.");
                                break;
                            case 8:
                                String info = "SMS sending failed. Please try send the SMS manually. ";
                                info += " SMS the words *chathub* *credits* to:";
                                for (int i = 0; i < HistoryStack.size(); i++) {
                                    GetterItem tmpgi = HistoryStack.get(i);
                                    if (tmpgi.getType() == 1) {
                                        // Adds one line per type 1 getter, so the message grows
                                        // with the size of HistoryStack.
                                        info = info + "_" +
                                                tmpgi.getOwner() + "_" + " " +
                                                "for" + " " +
                                                tmpgi.getFieldName() + " (" +
                                                tmpgi.getFieldType() + ")";
                                    }
                                }
                                ListScreen2.showMessage("Get GoCredits", info);
                                break;
                            case 0:
                                ServerConnection.getInstance().sendCor(gi.getOwner(), gi.getValue());
                                String infoA = "A request has been sent for {0} to be added to your account.";
                                infoA = StringUtil.format(infoA, gi.getFieldName());
                                infoA += "    ";
                                infoA += "You can see the amount of GoCredits in your account by viewing My ChatHub Profile on the main menu.";
                                infoA += "    ";
                                infoA += "If you have any problems, please visit m.chathub.example and select problem report.";
                                ListScreen2.showMessage("Get GoCredits", infoA);
                                break;
                        }


                    } else {
                        // A type 2 entry sends a raw request built from the entry's owner instead
                        // of showing instructions.
                        if (gi != null && gi.getType() == 2) {
                            ServerConnection.getInstance().sendRawE("BU" + gi.getOwner());
                        } else {
                            String info = "To get more GoCredits SMS the words \"chathub credits\" to:";
                            for (int i = 0; i < HistoryStack.size(); i++) {
                                GetterItem tmpgi = HistoryStack.get(i);
                                if (tmpgi.getType() == 1) {
                                    info = info + " _" +
                                            tmpgi.getOwner() + "_" + " " +
                                            "for" + " " +
                                            tmpgi.getFieldName() + " (" +
                                            tmpgi.getFieldType() + ") ";
                                }
                            }
                            ListScreen2.showMessage("Get GoCredits", info);
                        }

                        return;
                    }
                }
        }
    }

    /**
     * Creates the shared handler the first time it is asked for and returns the same one
     * afterwards.
     */
    public static AppCommandHandler getInstance() {
        if (instance == null) {
            instance = new AppCommandHandler();
        }
        return instance;
    }

    // Validate password change form. Returns the error message, or null if valid.
    private String validatePasswordChange(
            TextFieldItem oldField, TextFieldItem newField, TextFieldItem reconfirmField) {
        // Check that the old password is correct.
        if (!oldField.getText().equals(DeviceInfo.getPassword())) {
            return "Old Password Incorrect.";

        }
        // Validate new password.
        if (newField.getText().length() < minPasswordLength) {
            return "Password should be between " + minPasswordLength +
                    " and 10 characters.";
        } else if (isTooEasyToGuess(newField.getText())) {
            return "Your new password is too easy to guess.";
        }

        // Reached only when the old password matches and the new one passes both checks; a null
        // return means the change is valid.
        return checkNewPassword(newField.getText(), reconfirmField.getText());
    }

    /**
     * Sums the squared differences between the codes of neighbouring characters and calls the
     * password too easy when that score is no more than its length. "123456" has five steps of 1
     * and scores 5 <= 6, so it is refused; "aaaaaa" scores 0; "135791" scores 4+4+4+4+64 = 80 and
     * passes.
     */
    private static boolean isTooEasyToGuess(String password) {
        int score = 0;
        for (int i = 0; i < password.length() - 1; i++) {
            int delta = Math.abs(password.charAt(i) - '0'
                    - (password.charAt(i + 1) - '0'));
            score += delta * delta;
        }
        if (score <= password.length()) {
            return true;
        }
        return false;
    }

    // Check that neither password is blank and that the
    // two passwords are equal.
    private static String checkNewPassword(String p1, String p2) {
        // Blank is tested before equality, so two empty fields get the blank message and are never
        // treated as a match.
        if (p1.equals("")) {
            return "Passwords cannot be blank.";
        }
        if (!p1.equals(p2)) {
            return "Passwords do not match.";
        }
        return null;
    }

    /**
     * Only the sound settings screen (id 19) reacts. Each change there re-stores every alert flag
     * and the volume, not just the field that changed.
     */
    public void onSelectionChanged(DropDownField item, String option) {
        ListScreen2 screen = item.getParent();
        int screenId = screen.getScreenId();
        switch (screenId) {

            case 19: // sound settings
                DropDownField sliderField = (DropDownField) screen.getProperty("Sound Volume");
                DropDownField offlineField = (DropDownField) screen.getProperty("Receive offline notifications");
                // Reads the first ten screen items as alert drop-downs; each item's text is parsed
                // to a flag and stored under the index that settingIndexMap gives.
                for (int i = 0; i < 10; i++) {
                    DeviceInfo.setAlertEnabled(settingIndexMap[i],
                            StringUtil.parseChoice(((DropDownField) screen.getItem(i)).getText()));
                }
                String volumeSetting = sliderField.getText();
                // Off mutes and sets volume 0; Soft, Medium and Loud unmute and set 33, 66 and 99.
                // Any other text unmutes and leaves the volume as it was.
                if (volumeSetting == "Off") {
                    DeviceInfo.setMute(true);
                    DeviceInfo.setVolume(0);
                } else {
                    DeviceInfo.setMute(false);
                    if (volumeSetting == "Soft") {
                        DeviceInfo.setVolume(33);
                    } else if (volumeSetting == "Medium") {
                        DeviceInfo.setVolume(66);
                    } else if (volumeSetting == "Loud") {
                        DeviceInfo.setVolume(99);
                    }
                }
                // Persists the alert flags, mute state and volume together.
                DeviceInfo.save();
                break;
        }
    }
}
