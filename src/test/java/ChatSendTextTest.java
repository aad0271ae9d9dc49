import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 29: in a chat, "Write Message" opens the full TextBox; "Bold Word" and a smiley from "Smileys" dress the
 * text, "Send" sends it (M2, relayed to the friend) and the chat shows it; a blank message is not sent. With a
 * full keyboard, the inline panel's "Smileys" soft key opens the grid and its "Add" puts the smiley in the field.
 */
public class ChatSendTextTest {

    @Test
    public void boldWordAndSmileyAreSentAndABlankMessageIsNot() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        ChatView chat = AppRun.openChat("bob");
        AppRun.menu("Write Message");
        waitTextBox();
        ((TextBox) AppRun.displayed()).setString("Hello bob");
        AppRun.command("Bold Word");
        waitTextBox();
        assertEquals("Hello *bob*", ((TextBox) AppRun.displayed()).getString());
        AppRun.command("Smileys");
        AppRun.waitScreen(SmileyPickerScreen.class);
        AppRun.key(AppRun.LEFT_SOFT); // "Add"
        waitTextBox();
        assertEquals("Hello *bob*:-)", ((TextBox) AppRun.displayed()).getString());
        AppRun.command("Send");
        String sent = AppRun.waitServer("< M2|0|bob|");
        assertTrue(sent, sent.endsWith("|Hello *bob*\\x050.0."));
        String got = bob.waitFor("M2|0|alice|");
        assertTrue(got, got.endsWith("|Hello *bob*\u00050.0."));
        AppRun.waitScreen(ChatView.class);
        assertTrue(AppRun.text(), AppRun.text().indexOf("Hello bob") >= 0);

        AppRun.menu("Write Message");
        AppRun.enterText("   ", "Send");
        AppRun.waitScreen(ChatView.class);
        Thread.sleep(1000);
        String log = AppRun.serverLog();
        assertEquals(log, log.indexOf("< M2|"), log.lastIndexOf("< M2|"));

        // On a phone with a full keyboard the chat's own text panel opens; its "Smileys" soft key opens the grid.
        System.setProperty("com.nokia.keyboard.type", "FullKeyboard");
        AppRun.menu("Write Message");
        AppRun.key(AppRun.RIGHT); // from the field to the smileys button
        AppRun.key(AppRun.LEFT_SOFT); // "Smileys"
        AppRun.waitFor("the smiley grid", () -> ListScreen2.isOverlayActive());
        AppRun.key(AppRun.LEFT_SOFT); // "Add"
        AppRun.waitFor("the smiley in the field", () -> chat.input.getString().endsWith("\u00050.0."));
    }

    private static void waitTextBox() throws Exception {
        AppRun.waitFor("the text box", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.displayed() instanceof TextBox;
            }
        });
    }
}
