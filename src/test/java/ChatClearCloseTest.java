/*
 * Opens a chat with bob, lets bob send a message, then clears it through the chat menu. After the
 * clear, only the welcome line may show and the message cache for bob must be empty. A second
 * message from bob then brings the chat back; the test leaves through the main menu to Chats,
 * closes the chat there, and expects the list's empty text.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 31: "Clear Messages" -> "Continue" removes the conversation's history from the phone (the chat shows only
 * the welcome line, also when opened again); the Chats list's "Close Chat" takes the chat off the list.
 */
public class ChatClearCloseTest {

    @Test
    public void clearMessagesThenCloseTheChat() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.openChat("bob");
        bob.send("M2", "0", "alice", "5", "Something to forget");
        waitText("Something to forget", true);
        AppRun.menu("Clear Messages");
        waitText("Clear Messages?", true);
        AppRun.key(AppRun.LEFT_SOFT);
        waitText("Something to forget", false);
        assertTrue(AppRun.text(), AppRun.text().indexOf("Chat started.") >= 0);
        // An empty cache shows the clear removed the stored history, not only the rows on screen.
        assertTrue(MessageCache.getMessages(ContactEntry.getContact("bob@chatly.example")).isEmpty());

        // A new message after the clear gives the chat content again, so it is listed on Chats for
        // Close Chat to act on.
        bob.send("M2", "0", "alice", "6", "Still there?");
        waitText("Still there?", true);
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Chats");
        AppRun.waitScreen(ChatsScreen.class);
        // text() prints each item's class name, so a chat row on Chats shows as "ContactListItem".
        waitText("ContactListItem", true);
        AppRun.menu("Close Chat");
        waitText("ContactListItem", false);
        assertTrue(AppRun.text(), AppRun.text().indexOf("Conversations with your") >= 0);
    }

    /**
     * Polls text() until the text's presence equals shown, so one helper waits both for text to
     * appear and for it to disappear.
     */
    private static void waitText(final String text, final boolean shown) throws Exception {
        AppRun.waitFor(text + (shown ? " shown" : " gone"), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (AppRun.text().indexOf(text) >= 0) == shown;
            }
        });
    }
}
