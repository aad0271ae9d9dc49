/*
 * bob joins the lobby first, then alice logs in and joins. The test checks chat in both
 * directions, a long wrapped message, the member menu, and the "Mention Someone" flow, which lists
 * the room's users and puts "@bob " in the editor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 41: chat in a room with a second user, and mention him through the editor's "Mention Someone". */
public class RoomChatTest {

    @Test
    public void chatWithAnotherUserAndMentionHim() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321");
        Peer bob = new Peer("bob", "5678");
        // bob joins before alice, so he is in the room to see her join message.
        bob.send("CRJ", RoomSteps.LOBBY);
        RoomSteps.loginAndJoinLobby();
        bob.waitFor("CRM|\u001frooms\u001fChat\u001fLobby|*|alice has joined");

        bob.send("CRM", RoomSteps.LOBBY, "hi alice");
        AppRun.waitText("bob: hi alice");

        // A message that wraps into more lines than the chat keeps still shows, and the app still answers.
        java.lang.reflect.Field max = AbstractChatScreen.class.getDeclaredField("maxItemCount");
        max.setAccessible(true);
        StringBuffer longText = new StringBuffer();
        // Three words per line the chat keeps; with maxItemCount 50 that is 150 words, followed by
        // "theend", which must still appear.
        for (int i = 0; i < 3 * max.getInt(null); i++) {
            longText.append("wrappingword ");
        }
        bob.send("CRM", RoomSteps.LOBBY, longText + "theend");
        AppRun.waitText("theend");

        String menu = RoomSteps.menuLabels();
        // The room menu must offer "Show Users" and must not offer "Ban User".
        assertTrue(menu, menu.indexOf("Show Users;") >= 0 && menu.indexOf("Ban User") < 0);
        AppRun.menu("Write Message");
        AppRun.command("Mention Someone");
        // "Mention Someone" makes the app ask the server for the lobby's users with CRQ.
        AppRun.waitServer("< CRQ|\\x1frooms\\x1fChat\\x1fLobby");
        AppRun.waitText("Select who to mention");
        AppRun.waitText("bob");
        AppRun.select("bob");
        // Picking bob must return to the editor holding exactly "@bob ".
        AppRun.waitFor("the editor with the mention", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.displayed() instanceof TextBox && ((TextBox) AppRun.displayed()).getString().equals("@bob ");
            }
        });
        ((TextBox) AppRun.displayed()).setString("@bob hello there");
        AppRun.command("Send");

        String said = bob.waitFor("CRM|\u001frooms\u001fChat\u001fLobby|alice|");
        // bob must receive the whole edited text, not only the inserted mention.
        assertTrue(said, said.endsWith("@bob hello there"));
        AppRun.waitText("alice: @bob hello there");
        // An exact class match, so the chat panel itself is back rather than any subclass.
        assertEquals(ChatPanel.class, AppRun.screen().getClass());
    }
}
