import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 28: start a chat with a friend from Chats ("Start Chat" -> "New Chat" -> Friends -> the friend), then open
 * it again from the Chats list ("Open Chat") while the server is away: the history shows from the phone.
 */
public class ChatStartTest {

    @Test
    public void startChatFromFriendsAndReopenItFromChatsWithHistory() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.openChat("bob");
        // Opening the chat sends CWO with bob's address.
        AppRun.waitServer("< CWO|bob@chatly.example");
        assertTrue(AppRun.text(), AppRun.text().indexOf("Chat started.") >= 0);
        bob.send("M2", "0", "alice", "7", "Hi from bob");
        AppRun.waitText("Hi from bob");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Chats");
        AppRun.waitScreen(ChatsScreen.class);
        // The Chats list must hold a row for the chat just left.
        assertTrue(AppRun.text(), AppRun.text().indexOf("ContactListItem") >= 0);
        // The callable runs while alice's connection is dropped, so the history must come from the
        // phone.
        chatserver.AccountProbe.dropConnection("alice", new Callable<Object>() {
            public Object call() throws Exception {
                // "Open Chat" is only pressed once the client has seen the loss, so the reopen
                // cannot be served by the server.
                AppRun.waitFor("the lost connection", new Callable<Boolean>() {
                    public Boolean call() {
                        return !ServerConnection.getInstance().isActive();
                    }
                });
                AppRun.menu("Open Chat");
                AppRun.waitScreen(ChatView.class);
                AppRun.waitText("Hi from bob");
                return null;
            }
        });
    }
}
