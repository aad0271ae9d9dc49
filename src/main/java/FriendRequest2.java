/**
 * A contact entry in the group named for friend requests, shown through a profile row, that turns
 * menu commands into server calls. Accept and Decline both remove the entry locally before
 * messaging the server, then rebuild the chat list and go back from the current screen. Report
 * Abuse opens a reason form. When that form's FriendRequestListener is confirmed, it sends the
 * report, declines and closes through the static helpers at the end, because those steps are
 * private.
 */
public class FriendRequest2 extends ContactEntry {
    protected FriendRequest2(String uid, String dname, String status, long id, short rank) {
        // The type passed here is -2, along with the 'S' flag and the status text.
        // PriorityFriendRequest overwrites the type with -3 after construction.
        super(uid, dname, FriendGroup.getOrCreate("Friend Requests"), -2, id, rank, 'S', status);
        this.view = new ProfileRowItem(this);
    }

    protected FriendRequest2(String uid, String dname) {
        // This short form uses a fixed status text, id 0 and rank -1.
        this(uid, dname, "Wants to be your friend", 0, (short) -1);
    }

    /**
     * notifyServer is ignored; only the local entry is removed.
     */
    public void removeContact(boolean notifyServer) {
        // Removes this request from the contact list.
        ContactEntry.remove(this.getFullId());
    }

    public void handleCommand(String command) {
        if ("Accept".equals(command) || "Accept Friend".equals(command)) {
            // The entry is removed before the accept is sent, so the list rebuilt in
            // closeAndReturn no longer contains it.
            ContactEntry.remove(this.getFullId());
            ServerConnection.getInstance().sendRa(this.getFullId(), this.getDisplayName(), "Friends", this.getType(), false);
            closeAndReturn();
        } else if ("View".equals(command)) {
            ProfileScreen2 profile = new ProfileScreen2();
            profile.setLoading(true);
            profile.showContact(this);

            // Profile details are requested from the server only while the connection is active.
            if (ServerConnection.getInstance().isActive()) {
                ServerConnection.getInstance().sendPspg(this.getFullId());
            }
        } else if ("Decline".equals(command)) {
            decline();
            closeAndReturn();
        } else if ("View Photos".equals(command)) {
            new ImageLoadScreen().startLoad(groupId, false);
        } else if ("Report Abuse".equals(command)) {
            final String title = "Is this inappropriate? Tell us why:";
            final String message1 = getDisplayName() + " will not know about your report and won't be able to contact you.";
            String[] reasons = {"Annoying", "Nudity", "Offensive Status/Name", "Scammer/Hacker", "Fake Profile", "Other"};

            final FriendRequestListener l = new FriendRequestListener(this);

            ReportAbuseScreen reportForm = new ReportAbuseScreen(title);
            // The index given with each reason is the number the listener passes to sendRfrrp, so
            // Other is 5.
            reportForm.addReason(reasons[0], 0);
            reportForm.addReason(reasons[1], 1);
            reportForm.addReason(reasons[2], 2);
            reportForm.addReason(reasons[3], 3);
            reportForm.addReason(reasons[4], 4);
            reportForm.addReason(reasons[5], 5);
            reportForm.show(message1, 5, l);
        }
    }

    private void decline() {
        ContactEntry.remove(this.getFullId());
        // Declining sends a 'W' flag and then a decline message, and afterwards drops the cached
        // thumbnail and zeroes groupId.
        ServerConnection.getInstance().sendFlag(getFullId(), 'W');

        ServerConnection.getInstance().sendRd(this.getFullId());
        ThumbnailCache.getInstance().removeThumb(groupId);
        groupId = 0;
    }

    private void sendResponse(int reason, String message) {
        ServerConnection.getInstance().sendRfrrp(getUsername(), reason, message);
    }

    private void closeAndReturn() {
        ListScreen.rebuildChatList();
        // This goes back from whichever screen is current, which need not be the request's own
        // screen.
        ListScreen2 parent = AppServices.getScreen().getCurrentScreen();
        if (parent != null) {
            parent.goBack();
        }
    }

    public void onSelect() {
        handleCommand("View");
    }


    public String getTitle() {
        return getDisplayName();
    }

    public String getSubtitle2() {
        return "Wants to be your friend";
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isCacheEnabled() {
        return false;
    }

    public int getX() {
        return -1;
    }

    public int getY() {
        return -1;
    }

    /**
     * These package-level helpers let FriendRequestListener run the private steps.
     */
    static void sendResponseFrom(FriendRequest2 request, int reason, String message) {
        request.sendResponse(reason, message);
    }

    static void declineFrom(FriendRequest2 request) {
        request.decline();
    }

    static void closeFrom(FriendRequest2 request) {
        request.closeAndReturn();
    }
}
