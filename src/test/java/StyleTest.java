import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

/**
 * Job 53: change the app style: a free style from the server is downloaded and applied, its bar images in the sizes
 * of the bars; one that costs answers unpaid.
 */
public class StyleTest {

    @Test
    public void freeStyleIsAppliedAndAPaidOneIsRefused() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567", "--styles", "Ocean:0:1e90ff,Gold:25:d4af37");
        AppRun.login("0821234567", "1234");
        MenuSteps.home();
        // the bars without a style: the style's images come in their sizes (the client draws them as they come)
        int w = DisplayBase2.screenWidth, top = ListScreen2.titleBarHeight, bottom = ListScreen2.bottomBarHeight;
        // With a screen width of 240, bars of 30 and 30, and a height of 320, this gives "240x30
        // 240x30 240x260".
        String bars = w + "x" + top + " " + w + "x" + bottom + " " + w + "x" + (DisplayBase2.screenHeight - top - bottom);
        AppRun.select("Settings");
        AppRun.select("Change Style");
        AppRun.waitScreen(MessageFeed.class);
        AppRun.waitFor("the styles", () -> AppRun.text().contains("Gold"));
        AppRun.select("Ocean");
        AppRun.waitFor("the style offer", () -> AppRun.screen() instanceof ConfirmForm);
        String offer = AppRun.text();
        assertTrue(offer, offer.contains("Cost: Free"));
        AppRun.key(AppRun.LEFT_SOFT); // Save
        AppRun.waitServer("< SPG|Ocean|");
        AppRun.waitServer("> SG");
        // the panel colour is the style's third field, here Ocean's blue darkened twice
        final int panel = new Color(0x1e90ff).darker().darker().getRGB() & 0xFFFFFF;
        AppRun.waitFor("the Ocean style applied", () -> ThemeManager.getPanelColor() == panel);
        assertEquals(bars, size(ThemeManager.backgroundImage) + " " + size(ThemeManager.headerImage) + " "
            + size(ThemeManager.frameImage));
        // a focused row's label (disabled colour in the main menu, dim in Settings) reads on the focus fill
        int fill = ThemeManager.getAccentColor();
        assertTrue(Integer.toHexString(fill), AppRun.contrast(fill, ThemeManager.getDisabledColor()) >= 3
            && AppRun.contrast(fill, ThemeManager.getDimColor()) >= 3);
        // the offer's size is what was sent: the stored record holds the four images (4-byte lengths), then the
        // name and the colour fields (2-byte lengths)
        int sent = PersistentCache.getInstance("assets", false, true).getBytes2("style").length - 4 * 4 - 2 * 2 - "Ocean".length();
        assertTrue(offer, offer.contains("Size: " + sent + " bytes"));

        // After saving, the app returns to the styles list, where Gold is picked next.
        AppRun.waitScreen(MessageFeed.class);
        AppRun.select("Gold");
        AppRun.waitFor("the Gold offer", () -> AppRun.screen() instanceof ConfirmForm);
        assertTrue(AppRun.text(), AppRun.text().contains("Cost: 25 credits"));
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitServer("< SPG|Gold|");
        AppRun.waitFor("the unpaid answer", () -> MenuSteps.flat().contains("You do not have enough credits for the Gold style"));
        // The refused Gold style must leave Ocean's panel colour in place.
        assertEquals(panel, ThemeManager.getPanelColor());
    }

    private static String size(PixelImage image) {
        return image.getWidth() + "x" + image.getHeight();
    }
}
