/*
 * Logs alice in once for the class against a server seeded with four accounts, where only bob is
 * her friend, then drives the Friends screen's add-friend flow. The first test moves bob into a
 * new group "Work". It then checks three cases: an empty username sends no request, an unknown one
 * gets an answer on screen, and a known one reaches the server and shows dave in the group once
 * dave answers. The second test adds erin by mobile number. Both tests share the one server,
 * session and Peers, because AppRun.start returns at once if it has already run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 17 and 18: add a friend by username into a group (an empty username is refused, an unknown one is answered),
 * and by mobile number.
 */
public class AddFriendTest {

    /**
     * Clients for the users whose replies complete alice's requests; the tests use them to wait
     * and answer.
     */
    private static Peer dave;
    private static Peer erin;

    @BeforeClass
    public static void logIn() throws Exception {
        // Each user is name:pin:mobile, and alice logs in with her own mobile and pin below;
        // "alice-bob" makes bob her only friend at the start.
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,dave:2222:0842222222,erin:3333:0851234567",
            "--friends", "alice-bob");
        // bob only has to be connected; no test sends through him, so he is not kept.
        new Peer("bob", "5678");
        dave = new Peer("dave", "2222");
        erin = new Peer("erin", "3333");
        AppRun.login("0821234567", "1234");
    }

    @Test
    public void byUsernameIntoAGroup() throws Exception {
        MenuSteps.openFriends("[C bob A]");
        AppRun.focusRow("[C bob");
        AppRun.menu("Move Friend");
        AppRun.select("Create new group");
        AppRun.fill("New Group Name", "Work");
        AppRun.select("Add");
        // The header reads "(online/total)", so bob alone in Work gives "(1/1)".
        AppRun.waitRows("[G Work (1/1)] [C bob A]");

        AppRun.focusRow("[G Work");
        AppRun.menu("Add Friend");
        AppRun.select("By Username");
        AppRun.select("Add Friend");
        AppRun.waitScreen(FriendsScreen.class);
        // A "<" line is one the server received, and "RA||" is an RA with an empty first field, so
        // the form must not send an empty username.
        assertTrue(AppRun.serverLog(), AppRun.serverLog().indexOf("< RA||") < 0);

        AppRun.focusRow("[G Work");
        AppRun.menu("Add Friend");
        AppRun.select("By Username");
        AppRun.fill("Username", "zoe");
        AppRun.select("Add Friend");
        AppRun.waitFor("the answer", () -> MenuSteps.flat().contains("There is nobody with the username zoe."));
        AppRun.key(AppRun.LEFT_SOFT);

        AppRun.focusRow("[G Work");
        AppRun.menu("Add Friend");
        AppRun.select("By Username");
        // Opened from the Work header, the form preselects that group, and text() prints it as the
        // field selectedValue.
        assertTrue(AppRun.text(), AppRun.text().indexOf("selectedValue=Work") >= 0);
        AppRun.fill("Username", "dave");
        AppRun.select("Add Friend");
        AppRun.waitServer("< RA|dave||Work|");
        dave.waitFor("BIN 10");
        // The new row only appears after dave's client has seen its line and answers with alice's
        // name.
        dave.send("RA", "alice", "", "Friends");
        AppRun.waitRows("[G Work (2/2)] [C bob A] [C dave A]");
    }

    @Test
    public void byMobileNumber() throws Exception {
        MenuSteps.openFriends("[C bob A]");
        AppRun.focusRow("[AddFriendsItem");
        ListItem add = AppRun.screen().getCurrentItem();
        assertTrue("the focused row opens to show its subtitle", add.getCurrentHeight() > add.getHeight());
        AppRun.key(AppRun.FIRE);
        AppRun.select("By Mobile Number");
        AppRun.fill("Mobile Number", "0851234567");
        AppRun.select("Add Friend");
        AppRun.waitServer("< RAN|0851234567");
        AppRun.waitScreen(FriendsScreen.class);
        erin.waitFor("BIN 10");
        erin.send("RA", "alice", "", "Friends");
        AppRun.waitRows("[C erin A]");
        // Splitting on "[C erin" gives one more piece than there are matches: "[C bob A] [C erin
        // A] " splits into 2 pieces, so 1 row.
        assertEquals(1, AppRun.rows().split("\\[C erin").length - 1);
    }
}
