/*
 * Seeds alice with two friends, bob and carol, and connects bob as a peer client. In the chat with
 * bob, the Share Friend list must leave bob out. Picking carol must send SUSC with carol's address
 * and bob, reach bob as a kind C offer from alice, and add a chat row whose progress item wraps a
 * kind 'C' share item.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 37: in the chat with bob, "Share Friend" lists the other friends; choosing carol ("Share") sends her
 * card (SUSC): bob is offered carol's contact, and alice's chat shows the friend share.
 */
public class ChatShareFriendTest {

    @Test
    public void friendCardReachesTheOtherFriend() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,carol:1111:0820000000",
            "--friends", "alice-bob,alice-carol");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        final ChatView chat = AppRun.openChat("bob");
        AppRun.menu("Share Friend");
        AppRun.waitScreen(ImageScreen.class);
        // The list must show its title and must have no row for bob, the contact of this chat.
        assertTrue(AppRun.text(), AppRun.text().indexOf("Share Friend") >= 0 && AppRun.text().indexOf("text=bob") < 0);
        AppRun.select("carol");
        AppRun.waitServer("< SUSC|carol@chatly.example|bob");
        String offer = bob.waitFor("SUE|");
        assertTrue(offer, offer.matches("SUE\\|\\d+\\|C\\|alice\\|carol@chatly.example"));
        AppRun.waitScreen(ChatView.class);
        // The row is searched again on each poll. Only a ProgressItem whose source is a ShareItem
        // of kind 'C' counts.
        AppRun.waitFor("the friend share in the chat", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < chat.size(); i++) {
                    if (chat.getItem(i) instanceof ProgressItem && ((ProgressItem) chat.getItem(i)).getSource() instanceof ShareItem
                            && ((ShareItem) ((ProgressItem) chat.getItem(i)).getSource()).getKind() == 'C') {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
