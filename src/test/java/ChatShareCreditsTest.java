import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 38: "Share GoCredits" opens the "Share!" form; its Amount editor takes at most four digits (a fifth is
 * refused); "Send" with 150 sends SUSR to the server, which answers as billing does here: not enough credits,
 * shown to the user in a dialog.
 */
public class ChatShareCreditsTest {

    @Test
    public void creditsShareIsRefusedAsUnpaid() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.openChat("bob");
        AppRun.menu("Share GoCredits");
        AppRun.waitFor("the Share! form", new Callable<Boolean>() {
            public Boolean call() {
                return "Share!".equals(AppRun.screen().getTitle());
            }
        });
        AppRun.focus("Amount:");
        AppRun.key('1');
        // The digit key on the focused Amount field opens the TextBox editor.
        AppRun.waitFor("the amount editor", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.displayed() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) AppRun.displayed();
        // The editor must be capped at four characters.
        assertEquals(4, box.getMaxSize());
        try {
            // TextBox.setString throws IllegalArgumentException for text longer than the maximum
            // size, so reaching fail means the cap is missing.
            box.setString("12345");
            fail("a five-digit amount was taken");
        } catch (IllegalArgumentException expected) {
            // refused by the form's editor
        }
        AppRun.enterText("150", "Done");
        AppRun.select("Send");
        AppRun.waitServer("< SUSR|150|bob");
        AppRun.waitServer("> I|Credits|You do not have enough credits to share.");
        AppRun.waitText("You do not have enough");
        // After the refusal the app stays in the chat.
        assertTrue(AppRun.text(), AppRun.screen() instanceof ChatView);
    }
}
