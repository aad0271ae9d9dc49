public class ProfileItem extends ContactEntry {

	public ProfileItem(String displayName, String userJid) {
		super(null, displayName, null, 6, -1L, (short) -1, 'A', "");
		this.userJid = userJid;
	}

	public void handleCommand(String cmd) {
		if ("Send Friend Request".equals(cmd)) {
			AppServices.getScreen().getCurrentScreen().goBack();
			ServerConnection.getInstance().sendCcs(userJid, getDisplayName());
		} else if (cmd == "View Photos") {
			new ImageLoadScreen().startLoad(groupId, false);
		} else if ("Edit Rooms Settings".equals(cmd)) {
			ProfileState.getInstance().initEntries();
			new EditRoomsSettingsScreen(AppServices.getScreen().getCurrentScreen()).showScreen();
		} else if ("Report Abuse".equals(cmd)) {
			String title = "Is this inappropriate? Tell us why:";
			String prompt = getDisplayName()
					+ " will not know about your report and won't be able to contact you.";
			final ProfileReportListener listener = new ProfileReportListener(this);
			ReportAbuseScreen form = new ReportAbuseScreen(title);
			// These codes are sequential, unlike FriendRequest's. Both feed different server
			// calls.
			form.addReason("Annoying", 0);
			form.addReason("Nudity", 1);
			form.addReason("Offensive Image", 2);
			form.addReason("Scamming", 3);
			form.addReason("Fake Profile", 4);
			form.addReason("Other", 5);
			form.show(prompt, 5, listener);
		}
	}

	private void sendReport(int reason, String detail) {
		ServerConnection.getInstance().sendCrurp(userJid, getDisplayName(),
				reason, detail);
	}

	private void refreshRoom() {
		// After a report, the view returns to the user's room chat if one exists; otherwise it
		// backs out of the list screen.
		ChatRoom room = ConversationStore.getInstance().findRoomByName(userJid);
		ListScreen2 nextScreen = AppServices.getScreen().getCurrentScreen();
		if (room == null) {
			if (nextScreen != null)
				nextScreen.goBack();
			return;
		}
		room.getChatPanel().showScreen();
	}

	static void sendReportFor(ProfileItem item, int reason, String detail) {
		item.sendReport(reason, detail);
	}

	static void dismissItem(ProfileItem item) {
		item.refreshRoom();
	}

	private String userJid;
}
