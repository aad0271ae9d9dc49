/*
 * Logs bob in as present and dave with presence B, leaves carol offline, and checks that alice's
 * list counts 2 of 3 but shows only bob and dave, in that order. After the Show Offline Friends
 * setting is switched on and saved, carol appears last with U while the count stays 2/3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: the friends list by group and presence, first without the offline friends, then with them. */
public class FriendsListTest {

    @Test
    public void friendsAreListedByPresenceAndOfflineOnesOnlyWhenTheSettingShowsThem() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,carol:1111:0831111111,dave:2222:0842222222",
            "--friends", "alice-bob,alice-carol,alice-dave");
        new Peer("bob", "5678");
        new Peer("dave", "2222").send("P", "B");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Friends");
        AppRun.waitRows("[G Friends (2/3)]");
        assertEquals("[AddFriendsItem Add Friends] [G Friends (2/3)] [C bob A] [C dave B] ", AppRun.rows());

        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Settings");
        AppRun.select("General Settings");
        AppRun.focus("Show Offline Friends");
        AppRun.menu("Yes");
        AppRun.key(AppRun.RIGHT_SOFT);
        // The logged settings line is matched on the text |1|0|0| rather than parsed field by
        // field.
        assertTrue(AppRun.waitServer("< SS|J2ME|").contains("|1|0|0|"));
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Friends");
        AppRun.waitRows("[C carol U]");
        assertEquals("[AddFriendsItem Add Friends] [G Friends (2/3)] [C bob A] [C dave B] [C carol U] ", AppRun.rows());
    }
}
