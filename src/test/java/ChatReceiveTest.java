import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 30: the friend's client receives the message; its delivery and read receipts turn the sent message's
 * tick to "on friend's phone" and "read"; the friend's typing shows in the chat header; the friend's reply
 * shows in the chat and is acknowledged as delivered, and as read once the user touches a key in the chat.
 */
public class ChatReceiveTest {

    @Test
    public void receiptsTypingAndAReplyShowInTheChat() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        final ChatView chat = AppRun.openChat("bob");
        AppRun.menu("Write Message");
        AppRun.enterText("Are you there?", "Send");
        // bob's copy carries the message id in field 3, which the receipts below repeat.
        String got = bob.waitFor("M2|0|alice|");
        assertTrue(got, got.endsWith("|Are you there?"));
        String id = Peer.field(got, 3);
        // The icon goes 39, then 40, then 41, each only after the matching receipt. Each wait
        // depends on the previous step.
        waitIcon(chat, "Are you there?", 39);
        bob.send("M2R", "0", "alice", id, "0");
        waitIcon(chat, "Are you there?", 40);
        bob.send("M2RE", "0", "alice", id);
        waitIcon(chat, "Are you there?", 41);

        bob.send("MTS", "alice");
        AppRun.waitFor("Typing... in the header", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Typing...".equals(header(chat));
            }
        });
        bob.send("MTC", "alice");
        bob.send("M2", "0", "alice", "42", "Yes, here");
        AppRun.waitText("Yes, here");
        assertTrue(header(chat), !"Typing...".equals(header(chat)));
        // The phone acknowledges delivery of bob's reply by itself, without any key.
        AppRun.waitServer("< M2R|0|bob|42|0");
        bob.waitFor("M2DE|0|alice|42");
        // Any key in the chat marks the reply read. Only then does the phone send M2RE.
        AppRun.key(AppRun.DOWN);
        AppRun.waitServer("< M2RE|0|bob|42");
        bob.waitFor("M2RE|0|alice|42");
    }

    private static String header(ChatView chat) throws Exception {
        // The header text is a private field of the chat's AvatarItem, read by reflection.
        java.lang.reflect.Field f = AvatarItem.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(chat.getMessageBox());
    }

    /** Waits until the chat line showing the text carries the state icon (39 sent, 40 delivered, 41 read). */
    private static void waitIcon(final ChatView chat, final String text, final int icon) throws Exception {
        AppRun.waitFor("icon " + icon + " on " + text, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < chat.size(); i++) {
                    if (chat.getItem(i) instanceof TextLine && ((TextLine) chat.getItem(i)).getPlainText().indexOf(text) >= 0
                            && ((TextLine) chat.getItem(i)).getSource() != null) {
                        return ((TextLine) chat.getItem(i)).getSource().getIconIndex() == icon;
                    }
                }
                return false;
            }
        });
    }
}
