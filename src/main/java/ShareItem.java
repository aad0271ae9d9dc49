/*
 * Models one shared item in a chat, such as a photo, file, credit transfer, friend share or room
 * invite, as a list entry with its own command menu. Incoming items come from createWithId, which
 * adds Accept and Decline entries and registers the item in the static pendingItems list; items
 * from create or createPhoto are not registered. An accepted download is filled by appendChunk,
 * which on the last chunk decodes the data, adds View or Save and drops the item from the pending
 * list. State is 0 while waiting, 1 when accepted or finished, 3 while downloading and -1 when
 * declined.
 */
import java.util.Vector;

public final class ShareItem implements CommandTarget {
    /**
     * Shared by all instances; holds incoming items that are neither finished nor cleared, so
     * findById can look them up by id.
     */
    private static final Vector pendingItems;

    private char kind;
    private String value;
    private String id;
    private int state;
    private ChatContact owner;
    private ProgressItem menu;
    private String pendingData;
    private byte[] data;
    private boolean outgoing;
    private String fileName;

    public static ShareItem findById(String id) {
		for (int i = 0; i < pendingItems.size(); i++) {
			ShareItem si = (ShareItem) pendingItems.elementAt(i);

			if (si.getId().equals(id)) {
				return si;
			}
		}

		return null;
	}

    public static ShareItem create(char kind, ChatContact owner, String value) {
		return new ShareItem(kind, owner, value);
	}

    /**
     * The bytes and a View entry are kept only when the platform reports hasVibrator; otherwise
     * data stays null and no View entry is added.
     */
    public static ShareItem createPhoto(ChatContact owner, byte[] data, int thumbId) {
		ShareItem item = new ShareItem('I', owner, String.valueOf(thumbId));

		if (AppServices.getPlatform().hasVibrator()) {
			item.data = data;
			item.menu.addMenuLabel("View");
			copyMenu(item.menu, owner.getScreen());
		}

		return item;
	}

	public static ShareItem createWithId(String id, char kind, ChatContact owner, String value) {
		return new ShareItem(id, kind, owner, value);
	}

	private ShareItem(char kind, ChatContact owner, String value) {
		this.kind = kind;
		this.value = value;
		this.owner = owner;
		outgoing = true;
		state = 1;

		menu = new ProgressItem(this);
	}

    private ShareItem(String id, char kind, ChatContact owner, String value) {
		this.id = id;
		this.kind = kind;
		this.value = value;
		this.outgoing = false;
		this.owner = owner;
		this.state = 0;

		this.menu = new ProgressItem(this);
		this.menu.addMenuLabel("Accept");
		this.menu.addMenuLabel("Decline");
		copyMenu(menu, this.owner.getScreen());

		pendingItems.addElement(this);
	}

    public String getId() {
		return id;
	}

    public boolean isOutgoing() {
		return outgoing;
	}

    public ProgressItem getMenu() {
		return menu;
	}

    /**
     * Shifts by one so a zero-based chunk index reads as a count, e.g. 0 shows 1.
     */
    public void setProgress(int value) {
		menu.setValue(value + 1);
	}

    public void markSent() {
        this.setState(1);
		this.menu.setText("Sending complete");
	}

    public void setFileName(String fileName) {
		this.fileName = fileName;
	}

    /**
     * Chunks are joined as text in arrival order and decoded once the last one arrives; with
     * chunkCount 3, indices 0, 1 and 2 show progress 1/3, 2/3 and 3/3, and index 2 triggers the
     * decode.
     */
    public void appendChunk(int chunkNum, int chunkCount, String chunkData) {
		if (pendingData == null) {
			pendingData = chunkData;
		}  else {
			pendingData += chunkData;
		}

		menu.setValue(chunkNum + 1);
		menu.setMaxValue(chunkCount);

		if (chunkNum == chunkCount - 1) {
			data = StringUtil.decode(pendingData);
			pendingData = null;
			setState(1);

			if (kind == 'I') {
				menu.addMenuLabel("View");
			}

			if (kind == 'F') {
				menu.addMenuLabel("Save");
			}

			copyMenu(menu, owner.getScreen());
			menu.parent.updateCommands();
			pendingItems.removeElement(this);

			if (kind == 'I') {
				handleCommand("View");
			}
		}
	}

	/**
	 * Fills the item's menu from the parent screen's custom menu items, or from its default
	 * commands when there are none; a back entry is added only when one of those sources exists.
	 */
	private static void copyMenu(ListItem item, ListScreen2 parentScreen) {
		Vector customItems = parentScreen.getMenuItems();

		if (customItems != null) {
			item.addBackMenu();

			for (int a = 0; a < customItems.size(); a++) {
				item.addMenuEntry((ChoiceOption) customItems.elementAt(a));
			}
		} else {
			ItemList defaultCommands = parentScreen.getDefaultCommands();

			if (defaultCommands != null) {
				item.addBackMenu();

				for (int a = 0; a < defaultCommands.size(); a++) {
					item.addMenuEntry(defaultCommands.getItem(a));
				}
			}
		}
	}

	/**
	 * Commands are compared with ==, so only the same interned string literals, such as the labels
	 * added in this class, match; anything else falls through to the owner.
	 */
	public void handleCommand(String command) {
		if (command == "Accept") {
			// Returns without changes when the connection is not ready, so the item stays pending
			// with its Accept and Decline entries.
			if (!ServerConnection.getInstance().checkReady()) {
				return;
			}

			setState(1);

			if (kind == 'C') {
				ServerConnection.getInstance().sendSua(id);
			} else if (kind == 'R') {
				ServerConnection.getInstance().sendSua(id);
			} else if (kind == 'I') {
				setState(3);
				// The value is parsed as the progress maximum, and a non-numeric value throws
				// NumberFormatException before the accept is sent.
				menu.setMaxValue(Integer.parseInt(value));
				menu.setValue(0);
				ServerConnection.getInstance().sendSua(id);
			} else if (kind == 'F') {
				setState(3);
				menu.setMaxValue(Integer.parseInt(value));
				menu.setValue(0);
				ServerConnection.getInstance().sendSua(id);
			} else if (kind == 'G') {
				Ads.placement = Ads.roomPlacement;
				PrivateRoom room = PrivateRoom.openPrivateRoom(value, owner.getName());

				room.getChatPanel().showScreen();
				ServerConnection.getInstance().sendCpj(value);
			}

			menu.clearMenu();
		} else if (command == "Decline") {
			if (!ServerConnection.getInstance().checkReady()) {
				return;
			}

			setState(-1);
			menu.clearMenu();

			// Room invites are declined only locally; no decline message is sent.
			if (kind == 'G') {
				return;
			}

			ServerConnection.getInstance().sendSur(id);
		} else if (command == "View") {
			owner.getScreen().setFocusedItem(owner.getScreen().getFocusedIndex());

			ImageViewScreen ps = new ImageViewScreen("Talkly", "", id, data);

			ps.setParentScreen(owner.getScreen());
			ps.showScreen();
		} else if (command == "Save") {
			// Saving happens only with pointer support. A default name keeps a short id behind a
			// fixed prefix, while a longer id keeps only its last six characters, e.g.
			// "abcdefghij" gives "efghij.jpg".
			if (AppServices.getPlatform().supportsPointerEvents()) {
				if (fileName == null) {
					if (id.length() <= 6) {
						fileName = "Talkly_" + id + ".jpg";
					} else {
						fileName = id.substring(id.length() - 6) + ".jpg";
					}
				}

				if (kind == 'I' && AppServices.getPlatform().hasVibrator()) {
					AppServices.savePicture(fileName, data);
				} else {
					FileBrowserScreen fbs = new FileBrowserScreen();

					fbs.startSave(owner, owner.getScreen(), fileName, data);
				}
			}
		} else {
			owner.handleCommand(command);
		}
	}

	public void setState(int state) {
		this.state = state;
        this.menu.repaint();
	}

    public int getState() {
		return state;
	}

	public int getIconType() {
		switch (getKind()) {
			case 'I':
				return 18;
			case 'F':
				return 19;
			case 'C':
				return 0;
			case 'R':
				return 13;
			case 'G':
				return 25;
		}
		return -1;
	}

	/**
	 * Only declined incoming items show a status icon; every other case returns -1.
	 */
	public int getStatusIcon() {
		if (isOutgoing()) {
			return -1;
		}

		switch (getState()) {
			case -1:
				return 17;
		}

		return -1;
	}

	/**
	 * With no menu entries, selecting sends "Write Message", which this class does not match and
	 * so passes to the owner.
	 */
	public void onSelect() {
		if (menu.hasMenu()) {
			menu.parent.startSelectMode();
		} else {
			handleCommand("Write Message");
		}
	}

	public ChatContact getOwner() {
		return owner;
	}

    public char getKind() {
		return kind;
	}

	public String getText() {
		if (getState() == 3) {
			return "Downloading...";
		}

		switch (getKind()) {
			case 'C':
				return "Friend share";
			case 'I':
				return isOutgoing() ? "Photo sent" : "Photo received";
			case 'F':
				return isOutgoing() ? "File sent" : "File received";
			case 'R':
				return isOutgoing() ? value + " GoCredits sent" : value+ " GoCredits";
			case 'G':
				return "Private Room invite";
		}

		return "";
	}

	public static void clear() {
		pendingItems.removeAllElements();
	}

	public static void removeByOwner(String contactId) {
		for (int i = 0; i < pendingItems.size(); i++) {
			ShareItem si = (ShareItem) pendingItems.elementAt(i);

			if (si.getOwner().getFullId().equals(contactId)) {
				// Decrementing i after removal rechecks the slot the next element shifts into, so
				// adjacent matches at 0 and 1 are both removed.
				pendingItems.removeElementAt(i--);
			}
		}
	}

	static {
		pendingItems = new Vector();
	}
}
