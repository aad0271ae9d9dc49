/*
 * Checks that Leave Room sends CRP, tells carol that alice has left and removes the Lobby from the
 * conversation store. It then checks that joining again from the Chats menu's Rooms entry sends
 * CRJ and brings the room back.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 46: leave a room ("Leave Room") and join it again from the rooms menu. */
public class RoomLeaveTest {

    @Test
    public void leaveAndRejoinARoom() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,carol:1111:0831111111");
        Peer carol = RoomSteps.joinLobbyAfterCarol();
        carol.waitFor("CRM|\u001frooms\u001fChat\u001fLobby|*|alice has joined");

        AppRun.menu("Leave Room");
        AppRun.waitServer("< CRP|\\x1frooms\\x1fChat\\x1fLobby");
        carol.waitFor("CRM|\u001frooms\u001fChat\u001fLobby|*|alice has left");
        AppRun.waitScreen(MainMenuScreen.class);
        assertNull(ConversationStore.getInstance().findRoom(RoomSteps.LOBBY));
        AppRun.select("Chats");
        AppRun.waitScreen(ChatsScreen.class);
        assertTrue(AppRun.text(), AppRun.text().indexOf("Conversations with your") >= 0);

        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Rooms");
        AppRun.waitScreen(RoomsMenu.class);
        AppRun.waitText("Lobby");
        AppRun.select("Lobby");
        AppRun.waitScreen(ChatPanel.class);
        // CRJ must appear after the first CRP, so the search starts at that offset and skips the
        // earlier join.
        int first = AppRun.serverLog().indexOf("< CRP|");
        assertTrue(AppRun.serverLog().indexOf("< CRJ|\\x1frooms\\x1fChat\\x1fLobby", first) > first);
        AppRun.waitText("Topic is: Welcome to");
        assertTrue(ConversationStore.getInstance().findRoom(RoomSteps.LOBBY).isJoined());
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Chats");
        AppRun.waitScreen(ChatsScreen.class);
        // The first Chats row must be the very detail object the restored room holds, compared by
        // identity rather than by equality.
        assertSame(ConversationStore.getInstance().findRoom(RoomSteps.LOBBY).getDetail(), AppRun.screen().getItem(0));
    }
}
