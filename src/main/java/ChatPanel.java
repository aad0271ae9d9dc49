public final class ChatPanel extends AbstractChatScreen implements
		ValueChangeListener {

	public ChatPanel(ChatRoom room, String title) {
		super(title, room, room, true);
		this.room = room;
	}

	protected int getInputType() {
		return 250;
	}

	protected boolean isNumericInput() {
		return true;
	}

	protected void onMentionRequested() {
		ImageScreen.getInstance().showMentionPicker(this);
	}

	public void onValueChanged(Object source, Object value) {
		// Inserts the picked name as "@name " with a trailing space, ready for more typing.
		onResultMessage(source, '@' + (String) value + " ");
	}

	public void postSelfMessage(String body) {
		addFormattedMessage(null, DeviceInfo.getRoomName(), body,
				DeviceInfo.getTextColor(), 1);
		setFocusedItem(size() - 1);
		// A private room moves to the top of the chats on each message, and the body then becomes
		// its topic without saving.
		if (room instanceof PrivateRoom) {
			ConversationStore.getInstance().addItem(room);
		}
		room.setTopicQuietly(body);
	}

	public void postMessage(String from, String body, int charge) {
		int highlightType = 1;
		String messageLower = body.toLowerCase();
		String nickLower = DeviceInfo.getRoomName().toLowerCase();
		// A mention is matched as a case-insensitive substring of the body. It drops the charge,
		// and it highlights the room only when the panel is off screen.
		if (messageLower.indexOf(nickLower) != -1) {
			highlightType = 4;
			charge = 0;
			if (!isShown()) {
				Settings.playAlert(1, 1);
				room.setHighlight(true);
			}
		}
		addFormattedMessage(null, from, body, charge, highlightType);
		if (isShown()) {
			Settings.playAlert(4, 1);
		} else {
			// Off screen, this marks the room active (unread) through setInputVisible.
			setInputVisible(true);
		}
		if (room instanceof PrivateRoom) {
			ConversationStore.getInstance().addItem(room);
		}
		room.setTopicQuietly(body);
	}

	public void setInputVisible(boolean visible) {
		room.setActive(visible);
	}

	public void showNotify() {
		super.showNotify();
		ImageScreen.getInstance().setParentList(room);
		setFocusedItem(size() - 1);
		updateSoftKeys();
		requestFocusRedraw();
		// Showing the panel brings up any friend request that is waiting.
		room.showNextRequest();
	}

	public String getLeftLabel() {
		if (ServerConnection.getInstance().isActive()) {
			return super.getLeftLabel();
		} else {
			return "Rejoin";
		}
	}

	private ChatRoom room;

}
