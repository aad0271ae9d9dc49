import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 39: chat menu "Report Abuse": a listed reason ("Harassing") reports bob (RRU with the reason's code) and
 * blocks him (RB): the server drops the friendship and refuses his messages, and the app leaves the chat. For
 * carol the reason "Other" asks for a typed reason, which is sent with the report (the editor returns to the
 * chat); afterwards the Friends list holds neither.
 */
public class ChatReportAbuseTest {

    /**
     * bob receives the relayed message; carol is only connected so her contact can be reported and
     * blocked.
     */
    @Test
    public void reportWithAListedAndATypedReasonBlocksTheContact() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,carol:1111:0820000000",
            "--friends", "alice-bob,alice-carol");
        Peer bob = new Peer("bob", "5678");
        new Peer("carol", "1111");
        AppRun.login("0821234567", "1234");

        AppRun.openChat("bob");
        AppRun.menu("Report Abuse");
        AppRun.waitText("report bob:");
        chooseInDialog("Harassing");
        AppRun.waitServer("< RRU|bob|0|");
        AppRun.waitServer("< RB|bob@chatly.example");
        AppRun.waitScreen(MainMenuScreen.class);
        bob.send("M2", "0", "alice", "3", "hello?");
        bob.waitFor("M2R|0|alice|3|5|");
        // The server log must hold "|hello?" at most once (first and last index equal), so bob's
        // message after the block is not relayed to alice a second time.
        assertTrue(AppRun.serverLog(), AppRun.serverLog().indexOf("|hello?") == AppRun.serverLog().lastIndexOf("|hello?"));

        AppRun.select("Chats");
        AppRun.openChat("carol");
        AppRun.menu("Report Abuse");
        AppRun.waitText("report carol:");
        chooseInDialog("Other");
        AppRun.waitFor("the reason editor", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.displayed() instanceof TextBox;
            }
        });
        AppRun.enterText("Sends spam links", "Send");
        // For "Other", the typed text takes the place of the reason text after the code.
        AppRun.waitServer("< RRU|carol|5|Sends spam links");
        AppRun.waitServer("< RB|carol@chatly.example");
        AppRun.waitScreen(ChatView.class);
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Friends");
        AppRun.waitScreen(FriendsScreen.class);
        // The Friends rows text must hold no "[C " entry once both contacts are blocked.
        assertTrue(AppRun.rows(), AppRun.rows().indexOf("[C ") < 0);
    }

    private static void chooseInDialog(String label) throws Exception {
        // Steps down until the focused item has the label; the cap of 30 ends the loop if the
        // label is missing, and FIRE then picks whatever has focus.
        for (int i = 0; i < 30 && !label.equals(AppRun.dialog().getCurrentItem().getText()); i++) {
            AppRun.key(AppRun.DOWN);
        }
        AppRun.key(AppRun.FIRE);
    }
}
