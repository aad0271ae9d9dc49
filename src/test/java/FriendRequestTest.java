/*
 * Has dave and erin send alice friend requests before she logs in, then checks that both appear
 * under a Friend Requests group ahead of her Friends group. Dave's request is opened, accepted,
 * and checked on the screen and in both users' server lists. Erin's is declined, after which the
 * requests group is gone and erin has neither a pending request nor a friend.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.FriendProbe;

/** Job 21: two friend requests wait; one is accepted from its profile, the other declined; the requesters' lists follow. */
public class FriendRequestTest {

    @Test
    public void acceptOneRequestAndDeclineTheOther() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,dave:2222:0842222222,erin:3333:0851234567",
            "--friends", "alice-bob");
        new Peer("bob", "5678");
        Peer dave = new Peer("dave", "2222");
        // erin's Peer is not kept once its line is sent.
        new Peer("erin", "3333").send("RA", "alice", "", "Friends");
        dave.send("RA", "alice", "", "Friends");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("Friends");
        AppRun.waitRows("[C bob A]");
        assertTrue(AppRun.rows(), AppRun.rows().indexOf("[G Friend Requests] [R dave] [R erin] [G Friends (1/1)]") >= 0);

        AppRun.focusRow("[R dave]");
        AppRun.menu("View");
        AppRun.waitServer("> PSPG|dave@");
        AppRun.waitText("dave would like to add you");
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.menu("Accept");
        AppRun.waitServer("< RA|dave@chatly.example|dave|Friends");
        AppRun.waitRows("[G Friends (2/2)] [C bob A] [C dave A]");
        // dave's own connection must receive a binary frame of type 8 before the server lists are
        // compared.
        dave.waitFor("BIN 8");
        assertEquals("[bob:Friends, dave:Friends]", FriendProbe.friends("alice"));
        assertEquals("[alice:Friends]", FriendProbe.friends("dave"));

        AppRun.focusRow("[R erin]");
        AppRun.menu("View");
        AppRun.waitServer("> PSPG|erin@");
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.menu("Decline");
        AppRun.waitServer("< RD|erin@chatly.example");
        AppRun.waitScreen(FriendsScreen.class);
        // With no request left, the whole Friend Requests group disappears from the rows.
        assertEquals("[AddFriendsItem Add Friends] [G Friends (2/2)] [C bob A] [C dave A] ", AppRun.rows());
        assertEquals("[]", FriendProbe.outgoing("erin"));
        assertEquals("[]", FriendProbe.friends("erin"));
    }
}
