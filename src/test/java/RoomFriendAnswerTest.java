/*
 * Drives alice through two friend requests received in the Lobby. The peers carol and dave join
 * first, then alice joins through the rooms menu, and each peer sends CCS naming alice. The first
 * request is accepted from the profile screen's menu and the second is declined.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 44: answer friend requests received in a room: accept the first, decline the next. */
public class RoomFriendAnswerTest {

    @Test
    public void acceptOneRequestAndDeclineTheNext() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,carol:1111:0831111111,dave:2222:0842222222");
        Peer carol = new Peer("carol", "1111");
        Peer dave = new Peer("dave", "2222");
        carol.send("CRJ", RoomSteps.LOBBY);
        dave.send("CRJ", RoomSteps.LOBBY);
        RoomSteps.loginAndJoinLobby();
        carol.send("CCS", RoomSteps.LOBBY, "alice");
        // Waits until carol's request has reached the app, so hers is shown first and dave's
        // queues behind it.
        AppRun.waitServer("> CRPG|carol@");
        dave.send("CCS", RoomSteps.LOBBY, "alice");

        AppRun.waitScreen(ProfileScreen2.class);
        AppRun.waitText("carol would like to add");
        assertTrue(AppRun.text(), AppRun.text().indexOf("title=carol") >= 0);
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.menu("Accept");
        AppRun.waitServer("< RA|carol@");
        carol.waitFor("P|A|alice@");

        AppRun.waitText("dave would like to add");
        assertTrue(AppRun.text(), AppRun.text().indexOf("title=dave") >= 0);
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.menu("Decline");
        AppRun.waitScreen(ChatPanel.class);
        AppRun.waitText("Topic is: Welcome to");
        // The pause lets any late RA line reach the server log before the check that none went out
        // for dave.
        Thread.sleep(500);
        assertTrue(AppRun.serverLog().indexOf("< RA|dave@") < 0);
        assertEquals(0, ConversationStore.getInstance().findRoom(RoomSteps.LOBBY).getPendingCount());
    }
}
