import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.FriendProbe;

/** Rename Friend (the friend's menu; jobs.md listed it as reachable from no menu): the new name shows and the server keeps it. */
public class RenameFriendTest {

    @Test
    public void renameAFriend() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        // Bob logs in before alice, which is what the "[C bob A]" row waited for below depends on.
        new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Friends");
        AppRun.waitRows("[C bob A]");
        AppRun.focusRow("[C bob");
        AppRun.menu("Rename Friend");
        // The rename form opens with the friend's current name already filled in, not blank.
        assertTrue(AppRun.text(), AppRun.text().indexOf("label2=Old Name: labelLines=[Old Name:] textLines=[bob] text=bob") >= 0);
        AppRun.fill("New Name", "Bobby Fisher");
        AppRun.select("Rename");
        // Lines starting "< " are what the client sent, so the server has the new name before the
        // list is checked.
        AppRun.waitServer("< RC|bob@chatly.example|Bobby Fisher");
        AppRun.waitScreen(FriendsScreen.class);
        AppRun.waitRows("[G Friends (1/1)] [C Bobby Fisher A]");
        // Checks the server kept the alias, not only the screen.
        assertEquals("Bobby Fisher", FriendProbe.alias("alice", "bob"));
    }
}
