/**
 * A chat contact that builds its option menus, dispatches menu labels to share, report, profile
 * and re-add actions, and receives results from the file, camera and voice pickers it starts.
 * Picked data is sent back into the chat view through ChunkedSender or MessageCache, with this
 * contact as the recipient. The three menu variants are static and are shared by every contact. A
 * separately allocated array of StringPair slots holds per-slot entries, and its size doubles as
 * the loaded flag.
 */
public class ChatContact extends ChatRoom2 implements ResponseListener, TransferListener, ContactSource {

    /**
     * All three menus are built together on the first refresh that has a screen. Their contents do
     * not depend on the contact, so every instance reuses them.
     */
    private static ItemList menuStandard;
    private static ItemList menuResend;
    private static ItemList menuLimited;
    private StringPair[] messageSlots;



    public ChatContact(String fullId, String displayName, FriendGroup group,
                       int online, String status, long avatarId, short avatarUpdated) {
        super(fullId, displayName, group, online, status, avatarId, avatarUpdated);
    }

    /**
     * In limited mode the method returns only Write Message and Clear Messages and ignores
     * showResend. Otherwise the full menu is built, with Resend failed messages inserted just
     * before Clear Messages when showResend is true. The labels must match the literals that
     * handleCommand compares against.
     */
    private ItemList buildMenu(boolean showResend, boolean limitedMode) {
        ItemList list = new ItemList();

        if (limitedMode) {
            list.addItem("Write Message");
            list.addItem("Clear Messages");
            return list;
        }

        list.addItem("Write Message");
        list.addSeparator();
        list.addItem("Share Photo");
        list.addItem("Share Voice");
        list.addItem("Share GoCredits");
        list.addItem("Share File");
        list.addItem("Share Friend");
        list.addSeparator();
        list.addItem("View Profile");
        list.addItem("View Photos");
        list.addSeparator();

        if (showResend) {
            list.addItem("Resend failed messages");
        }
        list.addItem("Clear Messages");
        list.addSeparator();
        list.addItem("Remove Friend");
        list.addItem("Report Abuse");
        return list;
    }

    public void refresh() {
        // Without a screen there is no chat view to configure, so the menus are not built yet
        // either.
        if (!hasScreen()) {
            return;
        }
        // Checking only menuStandard is enough because the three fields are always assigned
        // together.
        if (menuStandard == null) {
            menuStandard = buildMenu(false, false);
            menuResend = buildMenu(true, false);
            menuLimited = buildMenu(false, true);
        }

        if (!isRegular()) {
            chatView.setDefaultCommands(menuLimited);
            return;
        }

        // The resend variant is used when the chat view reports message history, and the plain
        // menu is used otherwise.
        if (chatView.isMessageHistory()) {
            chatView.setDefaultCommands(menuResend);
        } else {
            chatView.setDefaultCommands(menuStandard);
        }
    }

    public void handleCommand(String command) {
        // Matching uses reference equality, so callers must pass the same literal String objects
        // used as the menu labels; compile-time literals are interned. Only View Profile is
        // compared with equals.
        if (command == "Share") {
            chatView.startSelectMode();
        } else if (command == "Share Friend") {
            // Each share action first checks that the server connection is ready, and does nothing
            // when it is not.
            if (ServerConnection.getInstance().checkReady()) {
                ImageScreen.getInstance().showSharePicker(this);
            }
        } else if (command == "Share GoCredits") {
            if (ServerConnection.getInstance().checkReady()) {
                // The field allows at most 4 numeric characters, so the largest amount that can be
                // typed is 9999.
                TextFieldItem amount = new TextFieldItem("Amount:", 4, null, AppCommandHandler.getInstance());
                amount.setLabelVisible(true);
                amount.setNumericMode(true);
                amount.setText("");

                ListScreen2 form = new ListScreen2("Share!", 15);
                TextItem2.create(
                        StringUtil.format("Share GoCredits with {0}.", getDisplayName()), form);
                // The contact is stored on the form under "contact", so whatever handles the Send
                // button can find the recipient.
                form.setProperty("contact", this);
                form.addItemWithLabel(amount, "Amount:");
                form.appendItem(new TextButton("Send", AppCommandHandler.getInstance()));
                form.focusItem(amount);
                form.setParentScreen(getScreen());
                form.showScreen();
            }
        } else if (command == "Share Photo") {
            if (ServerConnection.getInstance().checkReady()) {
                AppServices.openCamera(getScreen(), this);
            }
        } else if (command == "Share File") {
            // Sharing a file also requires the platform to support pointer events. The browser
            // then sends to this contact from the chat view.
            if (ServerConnection.getInstance().checkReady() && AppServices.getPlatform().supportsPointerEvents()) {
                new FileBrowserScreen().startSend(this, chatView);
            }
        } else if (command == "Share Voice") {
            if (ServerConnection.getInstance().checkReady() && AppServices.getPlatform().hasVoiceInput()) {
                getScreen().startRecording(this, 60);
            }
        } else if (command == "View Photos") {
            if (!ServerConnection.getInstance().checkReady()) {
                return;
            }
            (new PhotoViewer(this, false)).showScreen();
        } else if (command == "Report Abuse") {
            if (!ServerConnection.getInstance().checkReady()) {
                return;
            }

            String prompt = new StringBuffer().append("Tell us why you'd like to report ").append(getDisplayName()).append(":").toString();
            String note = new StringBuffer().append(getDisplayName()).append(" will not know about your report and won't be able to contact you.").toString();

            ValueCallback callback = new ReportAbuseListener(this);

            // Each visible reason is paired with the numeric id that is later sent through
            // sendReport. The ids do not follow display order; for example, Annoying maps to 7.
            ReportAbuseScreen dialog = new ReportAbuseScreen(prompt);
            dialog.addReason("Annoying", 7);
            dialog.addReason("Harassing", 0);
            dialog.addReason("Sending Offensive Images", 2);
            dialog.addReason("Sending Porn Images", 3);
            dialog.addReason("Insulting/Threatening", 8);
            dialog.addReason("Scammer/Hacker", 6);
            dialog.addReason("Other", 5);

            // The dialog reports the chosen reason id and note to ReportAbuseListener, which calls
            // sendReport and then returns to the previous screen.
            dialog.show(note, 5, callback);
        } else if (command == "Add Again") {
            if (!ServerConnection.getInstance().checkReady()) {
                return;
            }
            // Re-sends the add request using this contact's id, display name, group name and type.
            ServerConnection.getInstance().sendRa(getFullId(), getDisplayName(), group.getName(), getType(), false);
        } else if ("View Profile".equals(command)) {
            // The profile screen is shown in its loading state before the connection check, so it
            // opens even when offline. The two requests are sent only while the connection is
            // active.
            ProfileScreen2 pv = new ProfileScreen2();
            pv.setLoading(true);
            pv.showContact(this);

            if (!ServerConnection.getInstance().isActive()) {
                return;
            }

            ServerConnection.getInstance().sendPaig(getUsername());
            ServerConnection.getInstance().sendPg(getFullId());
        } else {
            super.handleCommand(command);
        }
    }

    /**
     * The contact is removed before the report and block requests are sent.
     */
    private void sendReport(int reasonId, String description) {
        removeContact(false);
        // Both the report, with its reason id and note, and the follow-up request name this
        // contact.
        ServerConnection.getInstance().sendRru(getUsername(), reasonId, description);
        ServerConnection.getInstance().sendRb(getFullId());
    }

    /**
     * Asks whichever screen is current to go back, and does nothing when there is none.
     */
    private void returnToPrevious() {
        ListScreen2 current = AppServices.getScreen().getCurrentScreen();
        if (current != null) {
            current.goBack();
        }
    }

    public void onDone() {
    }

    /**
     * Brings the chat view back into display first, then passes the picked bytes to ChunkedSender
     * with this contact as the target.
     */
    public void onData(byte[] payload) {
        AppServices.getScreen().showScreen(chatView);
        ChunkedSender.sendFile(payload, this);
    }

    /**
     * Same as the one-argument form, but the download URL is also passed on. The key is not used.
     */
    public void onData(String key, String downloadUrl, byte[] payload) {
        AppServices.getScreen().showScreen(chatView);
        ChunkedSender.sendNamedFile(payload, this, downloadUrl);
    }

    /**
     * Shows the saved local path in a timed message box with duration -1.
     */
    public void onError(String key, String localPath) {
        ListScreen2.showTimedMessage("2go", StringUtil.format("Your file has been saved to: {0}", localPath), -1);
    }

    public void onComplete(String key, String localPath) {
    }

    /**
     * Recorded audio and its duration go straight to MessageCache for this contact.
     */
    public void onVoiceReceived(byte[] audio, int durationSec) {
        MessageCache.sendBinary(this, audio, durationSec);
    }

    public void setStatusText(String status) {
        // The cast assumes this contact's view is a ContactItem. The avatar is reloaded after the
        // status text changes.
        statusText = status;
        ((ContactItem) view).loadAvatar();
    }

    /**
     * Every slot starts as StringPair.NONE rather than null, so getEntry returns null only before
     * this method is called.
     */
    public void allocateSlots(int count) {
        messageSlots = new StringPair[count];
        for (int i = 0; i < messageSlots.length; i++) {
            messageSlots[i] = StringPair.NONE;
        }
    }

    /**
     * allocateSlots must run first, and slot must lie in 0..count-1. Otherwise this throws
     * NullPointerException or ArrayIndexOutOfBoundsException.
     */
    public void setSlot(int slot, StringPair pair) {
        messageSlots[slot] = pair;
    }

    public StringPair getEntry(int slot) {
        if (messageSlots == null) {
            return null;
        }
        return messageSlots[slot];
    }

    /**
     * Returns 0 before allocation, which keeps it consistent with isLoaded.
     */
    public int getSize2() {
        if (messageSlots == null) {
            return 0;
        }
        return messageSlots.length;
    }

    public boolean isLoaded() {
        return messageSlots != null;
    }

    public void refresh2() {
        ServerConnection.getInstance().sendPaig(getUsername());
    }


    /**
     * Static bridges that let ReportAbuseListener reach the private report and back-navigation
     * methods.
     */
    static void sendReportOn(ChatContact contact, int reasonId, String note) {
        contact.sendReport(reasonId, note);
    }

    static void goBackFrom(ChatContact contact) {
        contact.returnToPrevious();
    }

}
