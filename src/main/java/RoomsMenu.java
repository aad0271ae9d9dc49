public class RoomsMenu extends PathMenu {

	public RoomsMenu() {
		super("2go Rooms", "rooms", "rooms", Ads.menu);
		setWrapNavigation(false);
		aboutItem = new CheckItem("About 2go Rooms", "View", 3002, this);
		settingsItem = new CheckItem("Rooms Settings", "Edit", 5, this);
		separatorItem = new SeparatorItem(true);
	}

	public void setTitle2(String title) {
		// This ignores the title and appends the three fixed header items. saveState relies on
		// them taking indexes 0 to 2.
		addItem(aboutItem);
		addItem(settingsItem);
		addItem(separatorItem);
	}

	public void addItem(ListItem item) {
		// A folder that already has a room reuses that room's list row instead of the plain item.
		if (item instanceof FileItem) {
			ChatRoom chatRoom = ConversationStore.getInstance()
					.findRoomByName(
							currentPath + separator + item.getText());
			if (chatRoom != null) {
				super.addItem(chatRoom.getRoomListItem());
				return;
			}
		}
		if (item instanceof CheckItem) {
			boolean unread = ConversationStore.getInstance().hasUnreadFor(
					currentPath + separator + item.getText());
			((CheckItem) item).setChecked(unread);
			super.addItem(item);
		} else {
			super.addItem(item);
		}
	}

	public void markUnread(String name, boolean state) {
		String roomRegex = currentPath + separator;
		for (int i = 0; i < size(); i++) {
			ListItem listItem = getItem(i);
			if (!(listItem instanceof CheckItem)) {
				continue;
			}
			// This is a prefix match on the full path, and it stops at the first entry that
			// matches.
			if (name.startsWith(roomRegex + listItem.getText())) {
				((CheckItem) listItem).setChecked(state);
				break;
			}
		}
	}

	public void showNotify() {
		super.showNotify();
		Ads.currentForm = this;
	}

	public void saveState() {
		// Keeps the saved focus off the three header items.
		if (focusIndex < 3) {
			setFocusedItem(3);
		}
		super.saveState();
	}

	public void handleKeyEvent(int char1, int ext) {
		// Key code 49 is the '1' key, which jumps to the next unread entry.
		if (!shortcutHelpVisible && char1 == 49) {
			focusNextUnread();
		} else {
			super.handleKeyEvent(char1, ext);
		}
	}

	public void onItemAction(ListItem item) {
		if (item == aboutItem) {
			ServerConnection.getInstance().sendCra();
		} else if (item == settingsItem) {
			ProfileState.getInstance().initEntries();
			new EditRoomsSettingsScreen(this).showScreen();
		} else {
			super.onItemAction(item);
		}
	}

	protected void onFileSelected(FileItem fileItem) {
		setLoading(true);
		ServerConnection.getInstance().sendRawB(fileItem.getPath());
	}

	private void focusNextUnread() {

		// Wraps to 0 past the end and stops after a full circle back at the focus. If focus is on
		// the last item, index starts at size and getItem is called out of range.
		int index = focusIndex + 1;
		while (index != focusIndex) {
			ListItem item = super.getItem(index);
			if (item instanceof CheckItem) {
				if (((CheckItem) item).isChecked()) {
					setFocusedItem(index);
					return;
				}
			} else if (item instanceof ChatRow) {
				if (((ChatRow) item).getFriend().isEnabled()) {
					setFocusedItem(index);
					return;
				}
			}
			if (++index >= super.size()) {
				index = 0;
			}
		}
	}

	private CheckItem settingsItem;

	private CheckItem aboutItem;

	private SeparatorItem separatorItem;
}
