/*
 * Runs alice as a room admin against carol's spam in the Lobby. She first dumps the conversation
 * with a nick and a reason, then bans carol with extra text. The checks cover the lines alice
 * sends, what carol receives, and that carol cannot rejoin.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 47: a room admin bans a user ("Ban User") and dumps the conversation ("Dump Convo"). */
public class RoomModerateTest {

    @Test
    public void banAUserAndDumpTheConversation() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,carol:1111:0831111111", "--admins", "alice");
        Peer carol = RoomSteps.joinLobbyAfterCarol();
        // Waits for the CRB line the server sends alice for the Lobby before carol posts.
        AppRun.waitServer("> CRB|\\x1frooms\\x1fChat\\x1fLobby");
        carol.send("CRM", RoomSteps.LOBBY, "buy cheap credits here");
        AppRun.waitText("carol: buy cheap credits");

        AppRun.menu("Dump Convo");
        AppRun.waitScreen(DumpConvoForm.class);
        AppRun.fill("Nick name", "carol");
        AppRun.focus("Please select");
        AppRun.menu("Other");
        AppRun.waitText("Reason: ");
        AppRun.key(AppRun.UP);
        AppRun.menu("Spamming");
        AppRun.select("Dump Convo");
        // The dump line ends with the nick and the reason code 12, which is what choosing Spamming
        // after Other yields. The conversation text follows on separate indented lines.
        String dump = AppRun.waitServer("< CRCD|\\x1frooms\\x1fChat\\x1fLobby|carol|12");
        assertTrue(dump, dump.endsWith("|carol|12"));
        AppRun.waitServer("   carol: buy cheap credits here");
        AppRun.waitScreen(ChatPanel.class);

        AppRun.menu("Ban User");
        AppRun.waitText("Select who to ban");
        AppRun.waitText("carol");
        AppRun.select("carol");
        AppRun.select("Ban User");
        AppRun.waitScreen(BanDialog.class);
        AppRun.fill("Extra", "spam");
        AppRun.select("Ban User");
        String ban = AppRun.waitServer("< CRB|");
        assertTrue(ban, ban.endsWith("< CRB||carol|Abuse|\\x1frooms\\x1fChat\\x1fLobby|spam"));
        AppRun.waitScreen(ChatPanel.class);
        carol.waitFor("CPK|\u001frooms\u001fChat\u001fLobby|You have been banned from this room: Abuse");
        AppRun.waitServer("|*|carol was banned");
        carol.send("CRJ", RoomSteps.LOBBY);
        carol.waitFor("CRJF|");
    }
}
