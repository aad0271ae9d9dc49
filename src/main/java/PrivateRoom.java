/*
 * Chat room kept both in a static list of open private rooms and in the conversation store.
 * openPrivateRoom and createNewRoom build a room and register it in both places, and createNewRoom
 * titles it from a counter that starts at 1. findRoom searches the list by roomName, and setFlag
 * removes the room from the list before the superclass handles it. handleCommand turns menu
 * commands into pickers, a rename dialog or leaving, and passes any other command to ChatRoom.
 */
import java.util.Vector;

public final class PrivateRoom extends ChatRoom {

    private boolean moderator;
    /**
     * Used only for the titles of rooms built by createNewRoom. It only grows, so a number is not
     * reused after a room closes.
     */
    private static int roomCounter = 1;
    private static final Vector rooms = new Vector();

    public PrivateRoom(String id, String title) {
        super(title, id);
        onLeft();
        this.chatPanel.setTitle(title);
        refreshState();
    }

    protected void splitNames() {
        // The last separated part of roomId becomes the short name, the display id and the display
        // name.
        String[] parts = StringUtil.split(this.roomId, PathMenu.separator);
        this.shortName = parts[parts.length - 1];
        this.displayId = shortName;
        this.displayName = shortName;
    }

    public void rename(String s) {
        // Rename changes roomId and the panel title but not roomName, which is the field findRoom
        // matches on.
        this.roomId = s;
        this.chatPanel.setTitle(roomId);
        this.roomMenuItem.repaint();
    }

    public void setModerator(boolean b) {
        this.moderator = b;
        // Only a true value adds the Kick User item; false just clears the flag.
        if(b)
            this.chatPanel.addMenuItem("Kick User");
        this.roomMenuItem.repaint();
    }

    protected void updateLeaveItems() {
        if(this.joined)
            this.chatPanel.addMenuItem("Leave Room");
    }

    public void handleCommand(String command) {
        if ("New Chat".equals(command) || "Join 2go Room".equals(command) || "New Private Room".equals(command)) {
            ChatsScreen.handleMenu(command);
        } else if (command == "Chat") {
            chatPanel.showScreen();
        } else if (command == "Invite") {
            ImageScreen.getInstance().showInvitePicker(roomName);
        } else if (command == "Show Users") {
            ImageScreen.getInstance().showAddPicker(roomName, 0);
        } else if (command == "Leave Room" || command == "Close Chat") {
            // Leaving and closing both go through setFlag, which also drops the room from the
            // static list.
            setFlag(true);
        } else if (command == "Rename") {
            TextFieldItem oldName = new TextFieldItem("Old Name:", 30, null, AppCommandHandler.getInstance());
            oldName.setLabelVisible(true);
            oldName.setEnabled(false);
            oldName.setText(getRoomName());

            TextFieldItem newName = new TextFieldItem("New Name:", 30, null, AppCommandHandler.getInstance());
            newName.setLabelVisible(true);
            newName.setText("");

            ListScreen2 dialog = new ListScreen2("Rename", 12);
            dialog.appendItem(oldName);
            dialog.addItemWithLabel(newName, "New Name:");
            dialog.appendItem(new TextButton("Rename", AppCommandHandler.getInstance()));
            // The room is attached to the dialog under the privateroom property. The Rename button
            // reports to AppCommandHandler, not to this room.
            dialog.setProperty("privateroom", this);
            dialog.setParentScreen(AppServices.getScreen().getCurrentScreen());
            dialog.showScreen();
        } else if (command == "Kick User") {
            ImageScreen.getInstance().showKickPicker(roomName);
        } else {
            super.handleCommand(command);
        }
    }

    public static PrivateRoom openPrivateRoom(String roomId, String roomName) {
        // The title is built from the other party's name, while roomId is kept as passed.
        PrivateRoom privateRoom = new PrivateRoom(roomId, StringUtil.format("Private Room with {0}", roomName));
        rooms.addElement(privateRoom);
        // A new room goes into the conversation store's chats after being registered here.
        ConversationStore.getInstance().addItem(privateRoom);
        return privateRoom;
    }

    public static PrivateRoom createNewRoom(String roomId) {
        String count = String.valueOf(roomCounter);
        PrivateRoom privateRoom = new PrivateRoom(roomId, StringUtil.format("My Private Room {0}", count));
        // The counter advances only after the title is built, so the first room is numbered 1.
        roomCounter++;
        rooms.addElement(privateRoom);
        ConversationStore.getInstance().addItem(privateRoom);
        return privateRoom;
    }

    public static PrivateRoom findRoom(String roomId) {
        for (int i = 0; i < rooms.size(); i++) {
            PrivateRoom privateRoom = (PrivateRoom) rooms.elementAt(i);
            // The match is on roomName, not on the roomId set by the constructor or by rename.
            if (privateRoom.roomName.equals(roomId)) {
                return privateRoom;
            }
        }
        return null;
    }

    public void setFlag(boolean b) {
        // The room leaves the static list first, so findRoom no longer returns it while the
        // superclass handles the flag.
        rooms.removeElement(this);
        super.setFlag(b);
    }

    public void updateMenuItems(boolean flag) {
        updateHeaderItems();
        // When flag is true the room gets the message, users, invite and rename items. Otherwise
        // the rejoin hook runs, which adds nothing for private rooms.
        if (flag) {
            chatPanel.addMenuItem("Write Message");
            chatPanel.addMenuItem("Show Users");
            chatPanel.addMenuItem("Invite");
            chatPanel.addMenuItem("Rename");
        }
        else {
            updateRejoinItems();
        }
        updateLeaveItems();
    }

    public void onDisconnected() {
        // joined is cleared before refreshing, so getImage returns the not-joined icon.
        this.joined = false;
        this.refreshState();
        this.chatPanel.showOutgoingAction("You have been disconnected from this Private Room.  Start a new Private Room from Chats.");
    }

    protected void updateRejoinItems() {
    	// private rooms offer no rejoin option
    }

    public PixelImage getImage() {
        return ThemeManager.getLargeIcon(joined);
    }

    public String getOwner() {
        return roomId;
    }

    public boolean isModerator() {
        return moderator;
    }
}
