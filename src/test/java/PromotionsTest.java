import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 55 (Fastlane promotions) and 56 (update to a newer app version), with both seeded in the server. */
public class PromotionsTest {
    private static String firstPrompt;

    @Before
    public void loggedIn() throws Exception {
        if (firstPrompt == null) {
            // `--latest` gives version, JAD URL and notes. `--fastlane` gives title, text, button
            // label and URL, each separated by "|".
            AppRun.start("--users", "alice:1234:0821234567",
                "--latest", "1.2.0|http://update.example/chat.jad|Faster photo sharing",
                "--fastlane", "Quiz night|Win airtime in the quiz room tonight.|Open|http://promo.example/quiz");
            AppRun.enterMobileNumber("0821234567");
            AppRun.waitScreen(LoginScreen.class);
            AppRun.enterText("1234", "Done");
            AppRun.select("Login");
            // the newer version is announced while the session starts
            AppRun.waitFor("the update prompt", () -> MenuSteps.flat().contains("A new version of Chatly is now available"));
            firstPrompt = MenuSteps.flat();
            // Closes the update prompt that appeared at login.
            AppRun.key(AppRun.RIGHT_SOFT);
        }
    }

    @Test
    public void upgradeRowAndPromptOpenTheUpdateUrl() throws Exception {
        AppRun.waitServer("> LVCRF|0|0|1.2.0|http://update.example/chat.jad|Faster photo sharing");
        assertTrue(firstPrompt, firstPrompt.contains("To upgrade your Chatly to 1.2.0"));
        MenuSteps.home();
        AppRun.select("Upgrade available");
        AppRun.waitFor("the update prompt", () -> MenuSteps.flat().contains("A new version of Chatly is now available"));
        String prompt = MenuSteps.flat();
        assertTrue(prompt, prompt.contains("Faster photo sharing") && prompt.contains("To upgrade your Chatly to 1.2.0"));
        AppRun.select("Update");
        AppRun.waitUrl("http://update.example/chat.jad");
    }

    @Test
    public void fastlaneEntryFromTheServerOpensItsUrl() throws Exception {
        AppRun.waitServer("< FLELG|1");
        AppRun.waitServer("> FLELE");
        MenuSteps.home();
        AppRun.select("Fastlane");
        AppRun.waitScreen(FastlaneScreen.class);
        AppRun.waitFor("the entry", () -> AppRun.screen().size() == 1);
        FastlaneEntry entry = FastlaneStore.get(0); // its row is filled with the level colour, its text in count's
        // The row's text colour, taken from count, has to contrast with its level fill colour at a
        // ratio of at least 4.5 to 1.
        assertTrue(entry.getLevel() + " " + entry.getCount(), AppRun.contrast(entry.getLevel(), entry.getCount()) >= 4.5);
        AppRun.key(AppRun.FIRE);
        AppRun.waitFor("the View dialog", () -> AppRun.dialog() != null);
        assertTrue(MenuSteps.flat(), MenuSteps.flat().contains("Win airtime in the quiz room tonight."));
        Thread.sleep(3000); // read at a user's pace: the row's own menu (two seconds of focus) must not take the keys
        // a tap on the middle of the "Open" button where the untitled dialog draws it
        ActionMenu d = AppRun.dialog();
        TextButton open = (TextButton) d.getItem(d.size() - 1);
        assertTrue(AppRun.text(), "Open".equals(open.getText()));
        // Reads ActionMenu's private `dialogX` and `contentY` fields by name, so renaming either
        // one breaks the tap.
        java.lang.reflect.Field x = ActionMenu.class.getDeclaredField("dialogX"), y = ActionMenu.class.getDeclaredField("contentY");
        x.setAccessible(true);
        y.setAccessible(true);
        // Horizontally, dialogX plus half the screen width. Vertically, contentY plus the button's
        // y, 4, and half its box height.
        AppRun.tap(x.getInt(d) + DisplayBase2.halfWidth, y.getInt(d) + open.y + 4 + open.boxHeight / 2);
        AppRun.waitServer("< FLEAC|1");
        // The opened URL has to carry a non-empty tts value.
        assertTrue(AppRun.waitUrl("http://promo.example/quiz?tts=").length() > "http://promo.example/quiz?tts=".length());
    }
}
