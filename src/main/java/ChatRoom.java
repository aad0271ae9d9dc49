import java.util.Vector;

public class ChatRoom implements RoomInfo, CommandTarget, ScreenListener,
		ActionListener, Sortable {

	public static boolean defaultEnabled = true;

	private static boolean promptShown;

	public static void setCreditCosts(int viewCost, int requestCost) {
		viewCreditCost = viewCost;
		requestCreditCost = requestCost;
	}

	public static String buildViewMessage(String name) {
		// Both costs start at -1, so this returns null until setCreditCosts has run with at least
		// one non-negative value.
		if (viewCreditCost <= 0 && requestCreditCost <= 0) {
			return null;
		} else if (viewCreditCost > 0 && requestCreditCost > 0) {
			// You're viewing <name>'s profile.

			// It costs <x> GoCredits to view a profile in 2go Rooms and <x>
			// GoCredits to send a friend request. Viewing this profile again is
			// free.
			return "You're viewing " + name + "'s profile.\n\n" + "It costs "
					+ viewCreditCost + " GoCredit(s) to view a profile in"
					+ " 2go Rooms and " + requestCreditCost
					+ " GoCredit(s) to send a friend request."
					+ " Viewing this profile again is free.";
		} else if (viewCreditCost > 0 && requestCreditCost == 0) {
			// You're viewing <name>'s profile.

			// It costs <x> GoCredits to view a profile and send a friend
			// request in 2go Rooms. Viewing this profile again is free.

			return "You're viewing " + name + "'s profile.\n\n" + "It costs "
					+ viewCreditCost + " GoCredit(s) to view a profile"
					+ " and send a friend request in 2go Rooms."
					+ " Viewing this profile again is free.";
		} else if (viewCreditCost == 0 && requestCreditCost > 0) {
			// You're viewing <name>'s profile.

			// It's free to view a profile in 2go rooms and costs <x>
			// GoCredits to send a friend request.
			return "You're viewing " + name + "'s profile.\n\n"
					+ "It's free to view a profile in 2go rooms"
					+ " and costs " + requestCreditCost
					+ " GoCredit(s) to send a friend request.";
		} else {
			// Reached when a cost is negative while the other is zero or positive, e.g. view 0 and
			// request -1.
			return null;
		}
	}

	/**
	 * -1 means the costs have not been set yet, and buildViewMessage then returns null.
	 */
	private static int viewCreditCost = -1;
	private static int requestCreditCost = -1;

	public static void setPromptShown(boolean promptShown2) {
		promptShown = promptShown2;
	}

	public static boolean isPromptShown() {
		return promptShown;
	}

	public static void attachRequest(FriendRequest request) {
		// Looks in the stored conversations first and falls back to private rooms. A request whose
		// user matches neither is dropped and never gets an owner.
		ChatRoom room = ConversationStore.getInstance().findRoom(
				request.getUserJid());
		if (room == null) {
			room = PrivateRoom.findRoom(request.getUserJid());
		}
		if (room == null)
			return;
		request.setOwner(room);
		room.addRequest(request);
	}

	public static void deliverMessage(String roomName, String from, String body) {
		int charge = 0;
		// The charge marker is parsed and then stripped before routing, so the panel never shows
		// it.
		if (StringUtil.hasCharge(body)) {
			charge = StringUtil.parseCharge(body);
			body = StringUtil.stripCharge(body);
		}
		ChatRoom chatRoom = ConversationStore.getInstance().findRoom(roomName);
		if (chatRoom == null) {
			PrivateRoom priv = PrivateRoom.findRoom(roomName);
			if (priv == null)
				return;
			if ("*".equals(from)) {
				priv.getChatPanel().showOutgoingAction(body);
			} else {
				priv.getChatPanel().postMessage(from, body, charge);
			}
		} else if ("*".equals(from)) {
			// "*" marks a system line; the part before the last space is formatted
			int spaceIndex = body.lastIndexOf(' ');
			String cyan = body.substring(0, spaceIndex);
			cyan = StringUtil.formatSender(cyan);
			body = cyan + body.substring(spaceIndex);
			// A topic announcement is saved to the room (save=true) as well as being shown.
			if (body.startsWith("Topic is: ")) {
				chatRoom.setTopic(body.substring("Topic is: ".length()), true);
			}
			chatRoom.getChatPanel().showOutgoingAction(body);
		} else {
			chatRoom.getChatPanel().postMessage(from, body, charge);
		}
	}

	public ChatRoom(String roomId, String roomName) {
		this(roomId, roomName, System.currentTimeMillis());
	}

	public ChatRoom(String roomId, String roomName, long lastActive) {
		init(roomId, roomName, lastActive);
	}

	/**
	 * Shared setup: if the panel and list items already exist they are retitled or repainted
	 * instead of being rebuilt.
	 */
	private void init(String roomId, String roomName, long lastActive) {
		this.roomName = roomName;
		this.roomId = roomId;
		lastActivity = lastActive;
		splitNames();

		if (chatPanel == null) {
			chatPanel = new ChatPanel(this, getDisplayName());
		} else {
			chatPanel.setTitle(getDisplayName());
		}
		if (roomListItem == null) {
			roomListItem = new ChatRow(this);
		} else {
			roomListItem.repaint();
		}
		if (roomMenuItem == null) {
			roomMenuItem = new ContactListItem(this);
		}
	}

	/**
	 * Uses only the last path segment of each id. roomId gives shortName and roomName gives
	 * displayId. In relay mode the display name is displayId instead of shortName.
	 */
	protected void splitNames() {
		String[] nameParts;
		nameParts = StringUtil.split(roomId, PathMenu.separator);
		shortName = nameParts[nameParts.length - 1];

		String[] idParts;
		idParts = StringUtil.split(roomName, PathMenu.separator);
		if (DeviceInfo.isRelayMode()) {
			displayId = idParts[idParts.length - 1];
			displayName = displayId;
		} else {
			displayId = idParts[idParts.length - 1];
			displayName = shortName;
		}
	}

	public void updateBanMenu(boolean admin) {
		if (admin) {
			chatPanel.addMenuItem("Ban User");
			chatPanel.addMenuItem("Dump Convo");
		} else {
			chatPanel.removeMenuItem("Ban User");
		}
	}

	/**
	 * The two getters are crossed: getRoomId returns roomName and getRoomName returns roomId.
	 * Callers depend on this mapping.
	 */
	public String getRoomId() {
		return roomName;
	}

	public String getName() {
		return getRoomId();
	}

	public ChatRow getRoomListItem() {
		return roomListItem;
	}

	public ContactListItem getDetail() {
		return roomMenuItem;
	}

	public String getRoomName() {
		return roomId;
	}

	public ChatPanel getChatPanel() {
		return chatPanel;
	}

	private void addRequest(FriendRequest request) {
		if (pendingRequests == null) {
			// Created lazily and set back to null when it empties, so null means no pending
			// requests.
			pendingRequests = new Vector(1, 3);
		}
		pendingRequests.addElement(request);
		getDetail().repaint();
		// A request pops up at once only while this room's panel is on screen. Otherwise it waits
		// until showNotify.
		if (isShown()) {
			showNextRequest();
		}
	}

	public int getPendingCount() {
		if (pendingRequests == null)
			return 0;
		return pendingRequests.size();
	}

	/**
	 * Shows one request at a time. It does nothing while currentRequest is set, and removeRequest
	 * clears it before moving on to the next.
	 */
	public void showNextRequest() {
		if (pendingRequests == null)
			return;
		if (currentRequest != null)
			return;
		currentRequest = (FriendRequest) pendingRequests.elementAt(0);
		ProfileScreen2 profileScreen = new ProfileScreen2();
		profileScreen.setLoading(true);
		profileScreen.showScreen();
		profileScreen.showUser(currentRequest);
	}

	/**
	 * Must run only while pendingRequests is non-null, because it dereferences the list directly.
	 */
	public void removeRequest(FriendRequest request) {
		pendingRequests.removeElement(request);
		if (pendingRequests.isEmpty()) {
			pendingRequests = null;
		}
		currentRequest = null;
		getChatPanel().showScreen();
		showNextRequest();
	}

	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			// The unread flags on the rooms menu and the store are updated after the repaints.
			// Active here means "has unread", as isEnabled and getCount show.
			Settings.playAlert(2, 1);
		} else {
			setHighlight(false);
		}
		roomListItem.repaint();
		roomMenuItem.repaint();
		if (Ads.settingsForm != null) {
			Ads.settingsForm.markUnread(roomName, active);
		}
		ConversationStore.getInstance().updateUnread(active);
	}

	public static void refreshChat() {
		if (!ServerConnection.getInstance().checkReady()) {
			return;
		}
		Ads.settingsForm.showScreen();
	}

	public void handleCommand(String cmd) {
		if ("New Chat".equals(cmd) || "Join 2go Room".equals(cmd)
				|| "New Private Room".equals(cmd)) {
			ChatsScreen.handleMenu(cmd);
		} else if (cmd.equals("Write Message")) {
			chatPanel.openInput();
		} else if (cmd.equals("Chat") || cmd.equals("Open Chat")) {
			// Opening a chat rejoins only when connected, but the panel is shown either way.
			if (ServerConnection.getInstance().isActive()) {
				rejoin();
			}
			chatPanel.showScreen();
		} else if (cmd.equals("Rejoin room")) {
			if (ServerConnection.getInstance().isActive()) {
				rejoin();
				chatPanel.showScreen();
			} else {
				ListScreen2.showConnectionStatus();
			}
		} else if (cmd.equals("Leave Room") || cmd.equals("Close Chat")) {
			// Both leaving and closing go through setFlag(true). sendCrp is sent only when the
			// connection is active.
			setFlag(true);
		} else if (cmd.equals("Show Users")) {
			ImageScreen.getInstance().showAddPicker(roomName, 1);
		} else if (cmd.equals("Ban User")) {
			ImageScreen.getInstance().showBanPicker(roomName, 1);
		} else if (cmd.equals("Report Abuse")) {
			ImageScreen.getInstance().showReportPicker(roomName);
		} else if (cmd.equals("Dump Convo")) {
			DumpConvoForm form = new DumpConvoForm();
			form.setConvo(roomName);
		}
	}

	private void rejoin() {
		// When already joined, only the placeholder text is cleared and no join is sent.
		if (joined) {
			chatPanel.setTextContent(null);
		} else {
			Ads.settingsForm.setLoading(true);
			chatPanel.setTextContent("Rejoining...");
			ServerConnection.getInstance().sendRelayJoin(roomName, roomId,
					DeviceInfo.isRelayMode());
		}

	}

	public void onSelect() {
		handleCommand("Chat");
	}

	public void setFlag(boolean leave) {
		if (leave && ServerConnection.getInstance().isActive()) {
			ServerConnection.getInstance().sendCrp(getRoomId());
		}
		setActive(false);
		ServerConnection.getInstance().removeListener(this);
		ConversationStore.getInstance().removeItem(this);
		// Back navigation happens before chatPanel is nulled. After this, methods that use
		// chatPanel directly will throw.
		if (chatPanel.isShown()) {
			chatPanel.goBack();
		}
		chatPanel = null;
		pendingRequests = null;
	}

	public void onResultMessage(Object source, String text) {
		// Empty text is ignored. A null text passes this check and is sent as the string "null"
		// appended to the prefix.
		if ("".equals(text))
			return;
		if (!ServerConnection.getInstance().isActive()) {
			ListScreen2.showConnectionStatus();
			return;
		}
		ServerConnection.getInstance().sendCrm(roomName,
				DeviceInfo.getTextColorCode() + text);
		// The local echo is posted only after the send call, and only when connected.
		getChatPanel().postSelfMessage(text);
	}

	public void onResult(Object source) {
	}

	protected void refreshState() {
		updateMenuItems(ServerConnection.getInstance().isActive() && joined);
	}

	protected void updateHeaderItems() {
		chatPanel.clearMenuItems();
		roomListItem.clearMenu();
	}

	protected void updateLeaveItems() {
		if (joined) {
			chatPanel.addMenuItem("Leave Room");
		}
		roomListItem.addMenuLabel(joined ? "Leave Room" : "Close Chat");
	}

	protected void updateRejoinItems() {
		chatPanel.addMenuItem("Rejoin room");
		roomListItem.addMenuLabel("Rejoin room");
	}

	/**
	 * Order matters: the menus are cleared first, then the joined or rejoin items are added, and
	 * the leave item always goes last.
	 */
	public void updateMenuItems(boolean joined) {
		updateHeaderItems();
		if (joined) {
			chatPanel.addMenuItem("Write Message");
			chatPanel.addMenuItem("Show Users");
			chatPanel.addMenuItem("Report Abuse");
			roomListItem.addMenuLabel("Chat");
			roomListItem.addMenuLabel("Show Users");
			roomListItem.addMenuLabel("Report Abuse");
		} else {
			updateRejoinItems();
		}
		updateLeaveItems();
	}

	/**
	 * Sorts by the last segment of roomId, ignoring case.
	 */
	public int compareTo(Object other) {
		ChatRoom otherRoom = (ChatRoom) other;
		return shortName.toLowerCase().compareTo(
				otherRoom.shortName.toLowerCase());
	}

	public boolean isIdle() {
		// For example, 10 minutes of inactivity gives 600000 ms / 60000 = 10, which is idle only
		// if the decay limit is below 10.
		long minutes = (System.currentTimeMillis() - getLastActivity())
				/ 60000L;
		return minutes > Settings.getMaxRoomsDecay();
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void onConnected() {
		refreshState();
		chatPanel.setTitle(getDisplayName());
	}

	public void onDisconnected() {
		// onRejoined clears joined and refreshes the menus before the disconnect notice is shown.
		onRejoined();
		chatPanel
				.showOutgoingAction("You have been disconnected from this room. To start chatting again, press *Rejoin*.");
		chatPanel.setTitle(getDisplayName());
	}

	/**
	 * Despite the name, this marks the room as joined and clears the "Rejoining..." text.
	 */
	protected void onLeft() {
		joined = true;
		chatPanel.setTextContent(null);
		chatPanel.setTitle(getDisplayName());
	}

	public void onRejoined() {
		if (joined) {
			joined = false;
			refreshState();
		}
	}

	/**
	 * true marks the room joined as onLeft does; false clears it and refreshes the menus as
	 * onRejoined does (join failed, kicked).
	 */
	public void setJoined(boolean joined) {
		if (joined) {
			onLeft();
		} else {
			onRejoined();
		}
	}

	/**
	 * The server's invite prompt for this room (CRPI): opens the picker of online friends to
	 * invite here.
	 */
	public void showPublicInvite() {
		ImageScreen.getInstance().showInvitePicker(roomName);
	}

	public void setTopic(String topic, boolean save) {
		this.topic = topic;
		if (roomMenuItem != null) {
			roomMenuItem.updateField(0);
		}
		if (save)
			ConversationStore.getInstance().saveRooms();
	}

	public String getTopicText() {
		return topic;
	}

	public boolean isHidden() {
		return false;
	}

	public String getOwner() {
		return getDisplayName();
	}

	public String getKey() {
		return topic;
	}

	public long getStamp() {
		return -1;
	}

	public void setTopicQuietly(String value) {
		setTopic(value, false);
	}

	public PixelImage getImage() {
		return ThemeManager.getMediumIcon(joined);
	}

	public void setHighlight(boolean highlight) {
		// Skips the repaint when the value is unchanged.
		if (highlighted == highlight) {
			return;
		}
		highlighted = highlight;
		roomListItem.repaint();
		roomMenuItem.repaint();
	}

	public int getTimeout() {
		return 25;
	}

	public PixelImage getSecondary() {
		return null;
	}

	public String getLabel() {
		return topic;
	}

	public boolean isEnabled() {
		return active;
	}

	public boolean isLocked() {
		return highlighted;
	}

	/**
	 * Pending requests take priority: 12 if any are pending, otherwise 10 while active, otherwise
	 * -1.
	 */
	public int getCount() {
		if (getPendingCount() > 0)
			return 12;
		if (active)
			return 10;
		return -1;
	}

	public int getLimit() {
		return -1;
	}

	public int getY() {
		return -1;
	}

	public int getX() {
		return -1;
	}

	/**
	 * Connected and joined rooms show displayId, and all others show displayName.
	 */
	public String getDisplayName() {
		if (ServerConnection.getInstance().isActive() && joined) {
			return displayId;
		}
		return displayName;
	}

	public int getX2() {
		if (ServerConnection.getInstance().isActive() && joined) {
			return ThemeManager.getDisabledColor();
		}
		return ThemeManager.getGrayDark();
	}

	public int getY2() {
		if (ServerConnection.getInstance().isActive() && joined) {
			return ThemeManager.getDisabledColor();
		}
		return ThemeManager.getGrayDark();
	}

	public boolean isActive() {

		return false;
	}

	public boolean isShown() {

		if (chatPanel == null)
			return false;
		return chatPanel.isShown();
	}

	public boolean isOpen() {
		return active;
	}

	public int getSize() {
		return -1;
	}

	public boolean isVisible() {
		return false;
	}

	public boolean isReady() {
		return false;
	}

	public boolean isJoined() {
		return joined;
	}

	private long lastActivity = System.currentTimeMillis();

	protected Vector users;

	protected ChatPanel chatPanel;

	protected ChatRow roomListItem;

	protected ContactListItem roomMenuItem;

	protected String roomName;

	protected String roomId;

	protected boolean joined;

	private boolean active;

	protected String shortName;

	protected String displayId;

	protected String displayName;

	private String topic;

	private boolean highlighted;

	private Vector pendingRequests;

	private FriendRequest currentRequest;

}
