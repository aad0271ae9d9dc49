/*
 * Drives the app as alice from a chat's message box into the smiley picker, then into the emoticon
 * store opened from the grid's last cell. It checks the store list, a pack's details and preview,
 * and a purchase the server turns down for lack of credits. The server is seeded with one pack
 * whose id 7 and price 30 show up in the logged requests and screen text the test waits on. The
 * run ends on the credits screen with the grid's size unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 52: the emoticon store from the smiley grid: list, pack details with preview, buying answers unpaid. */
public class EmoticonStoreTest {

    @Test
    public void packPreviewThenBuyingIsRefusedAndTheGridKeepsItsPacks() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob",
            "--packs", "7:Party Pack:30:Smileys for a party:(party) (cake) (balloon)");
        // bob is logged in over his own socket so alice's chat has a live friend; his connection
        // is closed at the end.
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.openChat("bob");
        AppRun.menu("Write Message");
        AppRun.waitFor("the text box", () -> AppRun.displayed() instanceof TextBox);
        AppRun.command("Smileys");
        AppRun.waitScreen(SmileyPickerScreen.class);
        // The grid size is read before entering the store so the last assertion can show that the
        // refused purchase added no emoticons.
        int gridSize = EmoticonGrid.getItems().size();
        AppRun.key(AppRun.UP); // from the first smiley to the last cell, "Add emos"
        AppRun.key(AppRun.FIRE);
        AppRun.waitScreen(EmoticonStore2.class);
        AppRun.waitServer("< SLC||1");
        AppRun.waitFor("the store list", () -> AppRun.text().contains("Party Pack"));
        AppRun.select("Party Pack");
        AppRun.waitServer("< PRV|EMOTICON||7");
        AppRun.waitServer("< EGB|0|7|");
        AppRun.waitFor("the pack details", () -> MenuSteps.flat().contains("Price: 30 GoCredits"));
        String details = MenuSteps.flat();
        assertTrue(details, details.contains("Name: Party Pack") && details.contains("Description: Smileys for a party")
            && details.contains("PhotoGrid"));
        // The screen's private details table is read by reflection, and for the seeded pack it
        // must hold 3 entries.
        java.lang.reflect.Field preview = EmoticonStore2.class.getDeclaredField("details");
        preview.setAccessible(true);
        assertEquals(3, ((java.util.Hashtable) preview.get(AppRun.screen())).size());
        AppRun.key(AppRun.LEFT_SOFT); // the server's pay label, "Buy"
        AppRun.waitFor("the purchase prompt", () -> MenuSteps.flat().contains("Buy the Party Pack emoticon pack for 30 GoCredits?"));
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitServer("< BUY|EMOTICON||7");
        // The answer line carrying pack id 7 must be logged before the refusal text is awaited.
        AppRun.waitServer("> BUY|0|0|7|2|");
        AppRun.waitFor("the unpaid answer", () -> MenuSteps.flat().contains("You do not have enough credits to buy the Party Pack"));
        AppRun.key(AppRun.LEFT_SOFT); // "Get GoCredits"
        AppRun.waitFor("the credits screen", () -> "Get GoCredits".equals(AppRun.screen().getTitle()));
        // No table cache is filled by this flow, so getAllTables stays null.
        assertNull(TableCache.getInstance().getAllTables());
        assertEquals(gridSize, EmoticonGrid.getItems().size());
        bob.close();
    }
}
