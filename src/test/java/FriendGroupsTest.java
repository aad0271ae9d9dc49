/*
 * Exercises alice's friend groups on the Friends screen: moving friends into a new group and into
 * an existing one, then hiding, showing, renaming and removing a group. The class-level setup
 * starts the app with four users and three friendships, logs bob, carol and dave in so their rows
 * show as present, and opens Friends once. Both tests then share that screen and server state,
 * each working on different friends. Each step waits for the logged request and the redrawn rows,
 * and checks the server's stored friend list through FriendProbe.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.FriendProbe;

/** Jobs 22 and 23: move friends into a new and an existing group; show/hide, rename and remove a group. */
public class FriendGroupsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,carol:1111:0831111111,dave:2222:0842222222",
            "--friends", "alice-bob,alice-carol,alice-dave");
        // The peers are not kept; only their logins matter for the rows.
        new Peer("bob", "5678");
        new Peer("carol", "1111");
        new Peer("dave", "2222");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Friends");
        AppRun.waitRows("[G Friends (3/3)]");
    }

    /**
     * Moves a friend into a group created on the spot through the Move Friend menu, and returns
     * once the server has logged the line with the friend's full address and the group name.
     */
    private static void moveToNewGroup(String friend, String group) throws Exception {
        AppRun.focusRow("[C " + friend);
        AppRun.menu("Move Friend");
        AppRun.select("Create new group");
        AppRun.fill("New Group Name", group);
        AppRun.select("Add");
        AppRun.waitServer("< RR|" + friend + "@chatly.example|" + group);
    }

    @Test
    public void moveFriendsIntoANewGroupAndAnExistingOne() throws Exception {
        moveToNewGroup("bob", "Work");
        AppRun.waitRows("[G Work (1/1)] [C bob A]");
        AppRun.focusRow("[C carol");
        AppRun.menu("Move Friend");
        AppRun.select("Work");
        AppRun.waitServer("< RR|carol@chatly.example|Work");
        AppRun.waitRows("[G Work (2/2)] [C bob A] [C carol A]");
        // The server's own stored list, not just the screen, must show both friends under Work.
        assertTrue(FriendProbe.friends("alice"), FriendProbe.friends("alice").matches(".*bob:Work, carol:Work.*"));
    }

    @Test
    public void showHideRenameAndRemoveAGroup() throws Exception {
        moveToNewGroup("dave", "Family");
        AppRun.waitRows("[G Family (1/1)] [C dave A]");
        AppRun.focusRow("[G Family");
        AppRun.menu("Show/Hide");
        // With Family hidden, the row after its header is another group header, and dave's row
        // must be gone.
        AppRun.waitRows("[G Family (1/1)] [G ");
        assertTrue(AppRun.rows(), AppRun.rows().indexOf("[C dave") < 0);
        AppRun.focusRow("[G Family");
        AppRun.menu("Show/Hide");
        AppRun.waitRows("[G Family (1/1)] [C dave A]");

        AppRun.focusRow("[G Family");
        AppRun.menu("Rename Group");
        AppRun.fill("New Name", "Friends");
        AppRun.select("Rename");
        // Friends already exists as a group, so the rename is refused with a message; LEFT_SOFT
        // dismisses it and the field is filled again with a free name.
        assertTrue(AppRun.text(), AppRun.text().indexOf("Group already exists.") >= 0);
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.fill("New Name", "Kin");
        AppRun.select("Rename");
        AppRun.waitServer("< RN|Family|Kin");
        AppRun.waitScreen(FriendsScreen.class);
        AppRun.waitRows("[G Kin (1/1)] [C dave A]");
        assertTrue(FriendProbe.friends("alice"), FriendProbe.friends("alice").indexOf("dave:Kin") >= 0);

        AppRun.focusRow("[G Kin");
        AppRun.menu("Remove Group");
        // Removing a group is logged as a rename of Kin to Friends, so dave lands back in the
        // Friends group both on screen and on the server.
        AppRun.waitServer("< RN|Kin|Friends");
        assertTrue(AppRun.rows(), AppRun.rows().indexOf("[G Kin") < 0);
        assertTrue(AppRun.rows(), AppRun.rows().matches(".*\\[G Friends [^G]*\\[C dave A\\].*"));
        assertTrue(FriendProbe.friends("alice"), FriendProbe.friends("alice").indexOf("dave:Friends") >= 0);
    }
}
