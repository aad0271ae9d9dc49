/*
 * A single shared list screen where the user picks a person for one room or contact action: add or
 * view, kick, invite, share a friend, ban, report or mention. Each show method sets the mode,
 * labels and empty message, then either sends sendCrq and leaves a loading list through
 * setupPicker, or fills the list from the contact entries and calls showScreen itself. In the
 * server-driven modes, rows come through addEntry or addBanEntry, and showScreen must then be
 * called to end loading. onItemAction branches on the mode to send a command, open a dialog or
 * hand the name to a callback.
 */
import java.util.Vector;

public final class ImageScreen extends ListScreen2 implements ItemListener {
    private ChatRoom parentList;
    /**
     * Mode that addEntry, showScreen and onItemAction branch on: 0 add or view, 1 kick, 2 invite,
     * 3 share, 4 ban, 6 report, 7 mention.
     */
    private int type;
    /**
     * The room sent with sendCrq, or in share mode the username of the contact whose chat receives
     * the picked friend.
     */
    private String targetName;
    private String actionLabel;
    /**
     * Held as Object and cast to ValueChangeListener only in mode 7.
     */
    private Object callback;
    private String emptyMessage;
    /**
     * Rows added since setupPicker; the header text is not counted, so zero means nobody to show.
     */
    private int count;
    private static ImageScreen instance;

    private ImageScreen() {
    }

    public void setParentList(final ChatRoom parentList) {
        this.parentList = parentList;
    }

    public void showKickPicker(final String targetName) {
        this.type = 1;
        this.actionLabel = "Kick User";
        this.targetName = targetName;
        this.setTitle(this.actionLabel);
        ServerConnection.getInstance().sendCrq(targetName);
        this.setupPicker("Select someone to kick:");
    }

    public void showAddPicker(final String targetName, final int n) {
        this.type = 0;
        String s;
        // The label is chosen here, but onItemAction checks isPromptShown again when a row is
        // picked.
        if (ChatRoom.isPromptShown()) {
            this.actionLabel = "View";
            s = "Select someone to view their profile";
        }
        else {
            this.actionLabel = "Add";
            s = "Request someone to add you";
        }
        this.targetName = targetName;
        // 0 selects the private room message and 1 the chatroom message; any other value keeps the
        // message a previous picker left.
        if (n == 0) {
            this.emptyMessage = "You are the only person in this Private Room.";
        }
        else if (n == 1) {
            this.emptyMessage = "You are the only person in this chatroom.";
        }
        this.setTitle("Add Someone");
        ServerConnection.getInstance().sendCrq(targetName);
        this.setupPicker(s);
    }

    public void showMentionPicker(final ValueChangeListener callback) {
        this.type = 7;
        this.actionLabel = "Select";
        this.callback = callback;
        // A parentList matching neither type keeps the earlier empty message.
        if (this.parentList instanceof PrivateRoom) {
            this.emptyMessage = "You are the only person in this Private Room.";
        }
        else if (this.parentList instanceof ChatRoom) {
            this.emptyMessage = "You are the only person in this chatroom.";
        }
        this.setTitle("Chatter");
        // setParentList must have been called first, since a null parentList fails here.
        ServerConnection.getInstance().sendCrq(this.parentList.getRoomId());
        this.setupPicker("Select who to mention:");
    }

    public void showInvitePicker(final String targetName) {
        this.type = 2;
        this.actionLabel = "Invite";
        this.targetName = targetName;
        this.emptyMessage = "No friends are currently available.";
        this.setTitle("Invite User");
        this.setupPicker("Select someone to invite:");
        // The invite list is built locally: only regular, available contacts, added through
        // addBanEntry, which gives CheckItem rows with icon 0 because the mode is 2.
        for (int i = 0; i < ContactEntry.size(); ++i) {
            final ChatContact chat = ContactEntry.getChatAt(i);
            if (chat != null && chat.isRegular() && chat.isAvailable()) {
                this.addBanEntry(chat.getDisplayName());
            }
        }
        this.showScreen();
    }

    public void showSharePicker(final ChatRoom2 userObject) {
        this.type = 3;
        this.actionLabel = "Share";
        this.targetName = userObject.getUsername();
        this.emptyMessage = "You have no friends to share.";
        this.setTitle("Share Friend");
        this.setupPicker(StringUtil.format("Select friend to share:", userObject.getDisplayName()));
        for (int i = 0; i < ContactEntry.size(); ++i) {
            final ChatRoom2 contact = ContactEntry.getContactAt(i);
            // The contact being shared to and non-regular contacts are skipped; count is raised by
            // hand because appendItem bypasses addBanEntry.
            if (contact != null && contact != userObject && contact.isRegular()) {
                this.appendItem(new CheckItem(contact.getDisplayName(), this.actionLabel, -1, this));
                ++this.count;
            }
        }
        // This replaces the parent set by setupPicker, so going back returns to the contact's own
        // screen.
        this.setParentScreen(userObject.getScreen());
        this.showScreen();
    }

    public void showBanPicker(final String targetName, final int n) {
        this.type = 4;
        this.targetName = targetName;
        if (n == 0) {
            this.emptyMessage = "You are the only person in this Private Room.";
        }
        else if (n == 1) {
            this.emptyMessage = "You are the only person in this chatroom.";
        }
        this.setTitle("Ban User");
        ServerConnection.getInstance().sendCrq(targetName);
        this.setupPicker("Select who to ban:");
    }

    public void showReportPicker(final String targetName) {
        this.type = 6;
        this.actionLabel = "Report Abuse";
        this.targetName = targetName;
        this.emptyMessage = "You are the only person in this chatroom.";
        this.setTitle(this.actionLabel);
        ServerConnection.getInstance().sendCrq(targetName);
        this.setupPicker("Select who to report:");
    }

    public void addBanEntry(final String label) {
        // In ban mode each row is a checkbox for multiple selection; in other modes a CheckItem
        // reports the tap back to onItemAction.
        if (this.type == 4) {
            final CheckBox checkBox = new CheckBox(label);
            checkBox.setIcon(0);
            checkBox.setLabel2("Ban User");
            this.appendItem(checkBox);
        }
        else {
            this.appendItem(new CheckItem(label, this.actionLabel, 0, this));
        }
        ++this.count;
    }

    public void addEntry(final String label, final int n) {
        if (this.type == 4) {
            final CheckBox checkBox = new CheckBox(label);
            // n is turned into a star icon id, as in the other modes.
            checkBox.setIcon(StringUtil.getStarIconId(n));
            this.appendItem(checkBox);
        }
        else {
            // The user's own rooms name is left out of the report list and not counted. If it was
            // the only name, the empty message appears.
            if (this.type == 6 && label.equals(DeviceInfo.getRoomName())) {
                return;
            }
            this.appendItem(new CheckItem(label, this.actionLabel, StringUtil.getStarIconId(n), this));
        }
        ++this.count;
    }

    private void setupPicker(final String s) {
        // Loading stays on until the override of showScreen runs; super.showScreen below skips
        // that override, so neither the empty message nor the ban button is added yet.
        this.setLoading(true);
        this.clear();
        this.count = 0;
        TextItem2.create(s, this);
        this.setParentScreen(AppServices.getScreen().getCurrentScreen());
        super.showScreen();
    }

    @Override
    public void showScreen() {
        this.setLoading(false);
        // With no rows, the header is cleared and replaced by the empty message; in ban mode the
        // Ban User button is still appended after it.
        if (this.count == 0) {
            this.clear();
            TextItem2.create(this.emptyMessage, this);
        }
        if (this.type == 4) {
            this.appendItem(new TextButton("Ban User", this));
        }
        super.showScreen();
    }

    /**
     * text is the row label, so it is a display name, or "Ban User" when the ban button fires.
     * Cases that break send array with sendB and go back, for example kicking "bob" in room r
     * sends CPK, r, bob; cases that return handle their own next screen.
     */
    public void onItemAction(final ListItem listItem) {
        final String text = listItem.getText();
        String[] array = null;
        switch (this.type) {
            case 0: {
                final String targetName = this.targetName;
                final String s = text;
                // In view mode a profile opens and the picker stays on the stack, so no goBack
                // here.
                if (ChatRoom.isPromptShown()) {
                    new ProfileScreen2().showOwnProfile(new ProfileItem(s, targetName));
                    ServerConnection.getInstance().sendCrupg(targetName, s);
                    return;
                }
                ServerConnection.getInstance().sendCcs(targetName, s);
                this.goBack();
                return;
            }
            case 2: {
                // The display name is mapped back to a username through the contact's full id.
                array = new String[] { "CPI", this.targetName, ContactEntry.getContact(ContactEntry.findFullIdByName(text)).getUsername() };
                break;
            }
            case 1: {
                array = new String[] { "CPK", this.targetName, text };
                break;
            }
            case 3: {
                final ChatRoom2 contact = ContactEntry.getContact(ContactEntry.findFullIdByName(text));
                array = new String[] { "SUSC", contact.getFullId(), this.targetName };
                final ChatContact chatByUsername = ContactEntry.getChatByUsername(this.targetName);
                // Besides the server command, the share is also posted into the local chat with
                // the target.
                chatByUsername.onTextMessage(ShareItem.create('C', chatByUsername, contact.getFullId()));
                break;
            }
            case 4: {
                final Vector<String> vector = new Vector<String>();
                // Only CheckBox rows are read, so the button and the header are skipped; the list
                // may be empty if nothing is checked.
                for (int i = 0; i < this.size(); ++i) {
                    if (this.getItem(i) instanceof CheckBox) {
                        final CheckBox checkBox = (CheckBox)this.getItem(i);
                        if (checkBox.isChecked()) {
                            vector.addElement(checkBox.getText());
                        }
                    }
                }
                BanDialog.showForUsers(vector, this.targetName);
                return;
            }
            case 5: {
                BanDialog.showForUser(text, this.targetName);
                return;
            }
            case 6: {
                final String reportedName = text;
                final String room = this.targetName;
                final String prompt = "Tell us why you'd like to report " + reportedName + ":";
                final String notice = reportedName + " will not know about your report and won't be able to contact you.";
                // The current screen is captured before the report screen opens, so the callback
                // can go back from it once the report is sent.
                final ListScreen2 previousScreen = AppServices.getScreen().getCurrentScreen();
                final ReportAbuseCallback reportCallback = new ReportAbuseCallback(this, reportedName, room, previousScreen);
                final ReportAbuseScreen reportScreen = new ReportAbuseScreen(prompt);
                reportScreen.addReason("Annoying", 0);
                reportScreen.addReason("Swearing", 1);
                reportScreen.addReason("Offensive Nickname", 2);
                reportScreen.addReason("Sexual Content", 3);
                reportScreen.addReason("Insulting/Threatening", 4);
                reportScreen.addReason("Scamming", 5);
                reportScreen.addReason("Wrong Language", 6);
                reportScreen.addReason("Other", 7);
                reportScreen.show(notice, 7, reportCallback);
                return;
            }
            case 7: {
                ((ValueChangeListener)this.callback).onValueChanged(this, text);
                return;
            }
            default: {}
        }
        ServerConnection.getInstance().sendB(array);
        this.goBack();
    }

    public static ImageScreen getInstance() {
        if (ImageScreen.instance == null) {
            ImageScreen.instance = new ImageScreen();
        }
        return ImageScreen.instance;
    }

    /**
     * The next getInstance builds a new screen with all fields at their defaults.
     */
    public static void resetInstance() {
        ImageScreen.instance = null;
    }
}
