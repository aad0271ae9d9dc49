/*
 * Walks a moderator through a private room's menu in one run: alice creates the room, invites bob
 * and waits for him to join, then lists the users, renames the room, kicks bob and leaves. Each
 * step is checked in the server log, on the screen and, where the app keeps state, through
 * PrivateRoom and ConversationStore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 49: manage a private room: show its users, rename it, kick a user (its creator), leave it. */
public class PrivateRoomManageTest {

    @Test
    public void showUsersRenameKickAndLeave() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.DOWN);
        AppRun.menu("New Private Room");
        // Declared final so the anonymous Callable below can read the room id.
        final String id = AppRun.waitServer("> CPC|").replaceAll(".*CPC\\|", "");
        AppRun.waitServer("> CPO|" + id);
        AppRun.waitFor("the moderator's menu", new Callable<Boolean>() {
            public Boolean call() {
                return PrivateRoom.findRoom(id).isModerator();
            }
        });
        AppRun.waitScreen(ChatsScreen.class);
        AppRun.key(AppRun.FIRE);
        ChatPanel panel = AppRun.waitScreen(ChatPanel.class);
        AppRun.waitFor("bob online", new Callable<Boolean>() {
            public Boolean call() {
                return ContactEntry.getChatByUsername("bob").isAvailable();
            }
        });
        AppRun.menu("Invite");
        AppRun.select("bob");
        // Field 2 of bob's "CPI|alice|id" line is the room id, which he sends back to join.
        bob.send("CPJ", Peer.field(bob.waitFor("CPI|alice|"), 2));
        AppRun.waitText("bob has joined");

        AppRun.menu("Show Users");
        // "Show Users" makes the app send a CRQ request for the room's users.
        AppRun.waitServer("< CRQ|" + id);
        AppRun.waitText("text=bob");
        // The user list must also name alice, not only bob.
        assertTrue(AppRun.text(), AppRun.text().indexOf("text=alice") >= 0);
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(ChatPanel.class);

        AppRun.menu("Rename");
        AppRun.waitText("My Private Room 1");
        AppRun.fill("New Name", "Book Club");
        // The dialog's "Rename" button, not the menu entry with the same label.
        AppRun.select("Rename");
        AppRun.waitScreen(ChatPanel.class);
        assertEquals("Book Club", panel.getTitle());
        // The new name must show both in the panel title and in the stored room's getOwner.
        assertEquals("Book Club", PrivateRoom.findRoom(id).getOwner());

        AppRun.menu("Kick User");
        // "Kick User" first fetches the room's users with the same CRQ request before offering
        // them.
        AppRun.waitServer("< CRQ|" + id);
        AppRun.waitText("Select someone to kick");
        AppRun.waitText("text=bob");
        AppRun.select("bob");
        AppRun.waitServer("< CPK|" + id + "|bob");
        // bob must receive the kick notice naming alice.
        bob.waitFor("CPK|" + id + "|You have been kicked from the private room by alice.");
        AppRun.waitText("bob was kicked");

        AppRun.menu("Leave Room");
        AppRun.waitServer("< CRP|" + id);
        AppRun.waitScreen(MainMenuScreen.class);
        // After leaving, the room is gone from the app and the conversation store is empty.
        assertNull(PrivateRoom.findRoom(id));
        assertEquals(0, ConversationStore.getInstance().getItemCount());
    }
}
