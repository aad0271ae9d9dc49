/** Test steps shared by the rooms job tests: reaching the rooms menu and a room the way the user does. */
final class RoomSteps {

    /**
     * A room id starts with the unit separator and uses it between the parts: rooms, category,
     * room.
     */
    static final String LOBBY = "\u001frooms\u001fChat\u001fLobby";

    private RoomSteps() {
    }

    /** From the empty Chats list: its menu "Join 2go Room" opens the rooms menu (GCS). */
    static RoomsMenu openRooms() throws Exception {
        // DOWN moves focus into the empty Chats list, whose menu holds the rooms entry.
        AppRun.key(AppRun.DOWN);
        AppRun.menu("Join 2go Room");
        // The server's GCSE answer arrives before the rooms menu is built.
        AppRun.waitServer("> GCSE");
        return AppRun.waitScreen(RoomsMenu.class);
    }

    /**
     * Carol (a peer) joins the Lobby first; then alice logs in, opens the rooms menu and joins the Lobby too.
     * Returns carol's client.
     */
    static Peer joinLobbyAfterCarol() throws Exception {
        Peer carol = new Peer("carol", "1111");
        carol.send("CRJ", LOBBY);
        // Carol waits for her own join answer, so she is in the room before alice joins.
        carol.waitFor("CRJ|");
        loginAndJoinLobby();
        return carol;
    }

    /** Alice logs in, opens the rooms menu and joins the Lobby; returns its chat panel. */
    static ChatPanel loginAndJoinLobby() throws Exception {
        AppRun.login("0821234567", "1234");
        openRooms();
        return join("Chat", "Lobby");
    }

    /** Picks the category folder, then the room leaf (CRJ), and returns the room's chat panel. */
    static ChatPanel join(String category, String room) throws Exception {
        AppRun.select(category);
        // The room entries load after the folder opens; waiting for the text avoids selecting
        // before they are there.
        AppRun.waitText(room);
        AppRun.select(room);
        return AppRun.waitScreen(ChatPanel.class);
    }

    /** The labels of the screen's menu (what the left soft key offers). */
    static String menuLabels() {
        StringBuffer sb = new StringBuffer();
        ListScreen2 s = AppRun.screen();
        // A screen with no commands gives "". Each label is followed by ';' so callers can match a
        // whole label.
        for (int i = 0; s.getCommands() != null && i < s.getCommands().size(); i++) {
            sb.append(s.getCommands().getItem(i).getLabel()).append(';');
        }
        return sb.toString();
    }

    /** Moves the focus in the open dialog down to the item of the given text and presses fire on it. */
    static void selectInDialog(String text) throws Exception {
        // At most 30 moves; if the text is never reached, fire hits whichever item has focus.
        for (int i = 0; i < 30 && !text.equals(AppRun.dialog().getCurrentItem().getText()); i++) {
            AppRun.key(AppRun.DOWN);
        }
        AppRun.key(AppRun.FIRE);
    }
}
