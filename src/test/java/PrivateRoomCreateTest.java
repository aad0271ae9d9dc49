/*
 * Creates a private room from the Chats screen, checks that the app records it with moderator
 * rights and focuses its row, then opens it, invites bob and sees his join. The server log
 * confirms each request the app sends, and the bob client confirms what reaches him.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 48: create a private room from Chats ("New Private Room") and invite an online friend. */
public class PrivateRoomCreateTest {

    @Test
    public void createAPrivateRoomAndInviteAFriend() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        // Waits until the app shows bob as available before the room is created.
        AppRun.waitFor("bob online", new Callable<Boolean>() {
            public Boolean call() {
                return ContactEntry.getChatByUsername("bob").isAvailable();
            }
        });

        AppRun.key(AppRun.DOWN);
        AppRun.menu("New Private Room");
        // Strips everything up to and including "CPC|", so a log line ending in "CPC|17" yields
        // "17", the new room id.
        String id = AppRun.waitServer("> CPC|").replaceAll(".*CPC\\|", "");
        AppRun.waitServer("> CPO|" + id);
        final PrivateRoom room = PrivateRoom.findRoom(id);
        // The room's default name is read through getOwner.
        assertEquals("My Private Room 1", room.getOwner());
        // The moderator flag is set after the creation replies arrive, so it is polled rather than
        // asserted.
        AppRun.waitFor("the moderator's menu", new Callable<Boolean>() {
            public Boolean call() {
                return room.isModerator();
            }
        });
        AppRun.waitScreen(ChatsScreen.class);
        // The new room's row must be the focused item on Chats, so the fire below opens this room.
        assertSame(room.getDetail(), AppRun.screen().getCurrentItem());

        AppRun.key(AppRun.FIRE);
        AppRun.waitScreen(ChatPanel.class);
        AppRun.menu("Invite");
        AppRun.waitText("Select someone to invite:");
        AppRun.select("bob");
        // In the server log, a "<" line is what the app sent: here the invite naming the room and
        // bob.
        AppRun.waitServer("< CPI|" + id + "|bob");
        bob.waitFor("CPI|alice|" + id);
        AppRun.waitScreen(ChatPanel.class);

        // bob joining must produce the join notice in alice's room panel.
        bob.send("CPJ", id);
        AppRun.waitText("bob has joined");
    }
}
