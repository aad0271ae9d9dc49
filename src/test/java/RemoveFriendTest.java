/*
 * Logs alice in once for both tests, with bob, carol and dave as her friends and erin connected
 * but not a friend. One test removes carol and then removes and blocks dave; the other sends erin
 * a friend request and asks for bob again. Since the tests share one session and JUnit fixes no
 * order, each starts with openFriends. FriendProbe reads the server's own lists to confirm each
 * change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.FriendProbe;

/** Jobs 24 and 25: remove a friend, or remove and block one; befriend someone and re-add from a contact's menu. */
public class RemoveFriendTest {

    private static Peer carol;
    private static Peer dave;
    private static Peer erin;

    @BeforeClass
    public static void logIn() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,carol:1111:0831111111,dave:2222:0842222222,"
            + "erin:3333:0851234567", "--friends", "alice-bob,alice-carol,alice-dave");
        // bob is only logged in, so the Friends group shows all three friends online.
        new Peer("bob", "5678");
        carol = new Peer("carol", "1111");
        dave = new Peer("dave", "2222");
        erin = new Peer("erin", "3333");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Friends");
        // Waits until the group header reads "(3/3)".
        AppRun.waitRows("[G Friends (3/3)]");
    }

    private static void openFriends() throws Exception {
        // Presses the right soft key up to five times, stopping as soon as the Friends screen is
        // shown.
        for (int i = 0; i < 5 && !(AppRun.screen() instanceof FriendsScreen); i++) {
            AppRun.key(AppRun.RIGHT_SOFT);
        }
    }

    @Test
    public void removeOneFriendAndRemoveAndBlockAnother() throws Exception {
        openFriends();
        AppRun.focusRow("[C carol");
        AppRun.menu("Remove Friend");
        assertTrue(AppRun.text(), AppRun.text().indexOf("remove carol from your") >= 0);
        AppRun.select("Remove");
        // The app sends RD with carol's full address.
        AppRun.waitServer("< RD|carol@chatly.example");
        carol.waitFor("BIN 12");
        AppRun.waitScreen(FriendsScreen.class);
        assertTrue(AppRun.rows(), AppRun.rows().indexOf("carol") < 0);
        // The removal must also clear carol's own friend list on the server.
        assertEquals("[]", FriendProbe.friends("carol"));

        AppRun.focusRow("[C dave");
        AppRun.menu("Remove Friend");
        AppRun.select("Remove and block");
        // Remove and block sends RB instead of RD.
        AppRun.waitServer("< RB|dave@chatly.example");
        dave.waitFor("BIN 12");
        AppRun.waitScreen(FriendsScreen.class);
        assertTrue(AppRun.rows(), AppRun.rows().indexOf("dave") < 0);
        assertEquals("[dave]", FriendProbe.blocked("alice"));
        // dave then sends alice a friend request; the server answers it with RAR.
        dave.send("RA", "alice", "", "Friends");
        dave.waitFor("RAR|0|11|");
        Thread.sleep(1000);
        // After a second, dave must still be missing from alice's rows.
        assertTrue(AppRun.rows(), AppRun.rows().indexOf("dave") < 0);
    }

    @Test
    public void befriendAndReAddFromAContactsMenu() throws Exception {
        openFriends();
        AppRun.focusRow("[C bob");
        AppRun.menu("Add Friend");
        AppRun.select("By Username");
        AppRun.fill("Username", "erin");
        AppRun.select("Add Friend");
        // Adding by username sends RA with erin's name and the Friends group.
        AppRun.waitServer("< RA|erin||Friends|");
        erin.waitFor("BIN 10");
        // The request is recorded on the server as an outgoing request from alice.
        assertEquals("[erin]", FriendProbe.outgoing("alice"));

        AppRun.waitScreen(FriendsScreen.class);
        AppRun.focusRow("[C bob");
        AppRun.menu("Add Again");
        // "Add Again" on an existing friend sends RA with bob's address, his name and the group.
        AppRun.waitServer("< RA|bob@chatly.example|bob|Friends");
        AppRun.waitText("is already your friend");
        Thread.sleep(3000); // read at a user's pace: "Ok" closes the dialog, the row's own menu must not take it
        AppRun.key(AppRun.LEFT_SOFT);
        Thread.sleep(1000);
        // The left soft key must have closed the dialog and left the Friends screen showing.
        assertTrue(AppRun.text(), AppRun.dialog() == null && AppRun.screen() instanceof FriendsScreen);
    }
}
