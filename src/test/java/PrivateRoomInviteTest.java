/*
 * Two friends each create a private room and invite alice. She declines carol's invitation, which
 * must send no join and leave no room in the app, then accepts bob's, which must join her to the
 * room and let messages flow both ways. openChat moves the focus on the Chats list to one user's
 * chat and opens it.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 50: private-room invitations arrive in the inviters' chats: decline one, accept the other. */
public class PrivateRoomInviteTest {

    @Test
    public void declineOneInvitationAndAcceptAnother() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,carol:1111:0831111111",
            "--friends", "alice-bob,alice-carol");
        Peer bob = new Peer("bob", "5678");
        Peer carol = new Peer("carol", "1111");
        AppRun.login("0821234567", "1234");
        bob.send("CPC");
        // Field 1 of bob's CPC reply is the new room's id.
        String bobRoom = Peer.field(bob.waitFor("CPC|"), 1);
        carol.send("CPC");
        String carolRoom = Peer.field(carol.waitFor("CPC|"), 1);
        carol.send("CPI", carolRoom, "alice");
        // Each invite is awaited in the server log before the next is sent, so both invitations
        // have reached alice before any chat is opened.
        AppRun.waitServer("> CPI|carol|" + carolRoom);
        bob.send("CPI", bobRoom, "alice");
        AppRun.waitServer("> CPI|bob|" + bobRoom);

        openChat("carol");
        AppRun.menu("Decline");
        // After declining, waits half a second and then checks that no join request was sent and
        // the app holds no room for carol's id.
        Thread.sleep(500);
        assertTrue(AppRun.serverLog().indexOf("< CPJ|" + carolRoom) < 0);
        assertNull(PrivateRoom.findRoom(carolRoom));

        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Chats");
        openChat("bob");
        AppRun.menu("Accept");
        ChatPanel panel = AppRun.waitScreen(ChatPanel.class);
        AppRun.waitServer("< CPJ|" + bobRoom);
        // bob must see alice's join announced in his room.
        bob.waitFor("CRM|" + bobRoom + "|*|alice has joined");
        // The accepted room's panel title starts with "Private Room with bob".
        assertTrue(panel.getTitle(), panel.getTitle().startsWith("Private Room with bob"));
        bob.send("CRM", bobRoom, "welcome alice");
        AppRun.waitText("bob: welcome alice");
        AppRun.menu("Write Message");
        AppRun.enterText("thanks bob", "Send");
        // The reply typed by alice must reach bob as a room message from her.
        bob.waitFor("CRM|" + bobRoom + "|alice|");
    }

    /** On the Chats list, focuses the chat with the user and opens it. */
    private static void openChat(String user) throws Exception {
        AppRun.waitScreen(ChatsScreen.class);
        ListItem row = ContactEntry.getChatByUsername(user).getDetail();
        // Presses down at most 10 times, stopping as soon as the focused row is the user's chat
        // row.
        for (int i = 0; i < 10 && AppRun.screen().getCurrentItem() != row; i++) {
            AppRun.key(AppRun.DOWN);
        }
        AppRun.key(AppRun.FIRE);
        AppRun.waitScreen(ChatView.class);
        AppRun.waitText("Chat started");
    }
}
