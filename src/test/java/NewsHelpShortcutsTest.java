/*
 * Covers the news list, the help and about screens, and the number-key shortcuts, each starting
 * from the main menu. The app is started and logged in only once, guarded by the static welcome
 * field. Before every test, @Before goes back to the main menu, so all the tests share one
 * session. The welcome screen's text is kept from that first start for the privacy check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 54 (news), 59 (keypad shortcuts and their help) and 62 (help, about, privacy), from the main menu. */
public class NewsHelpShortcutsTest {
    /**
     * Text of the welcome screen, captured before login; it stays null until the first setup has
     * run, which is what limits the start to once.
     */
    private static String welcome;

    @Before
    public void toMainMenu() throws Exception {
        if (welcome == null) {
            AppRun.start("--users", "alice:1234:0821234567");
            AppRun.waitScreen(WelcomeScreen.class);
            welcome = AppRun.text();
            AppRun.login("0821234567", "1234");
        }
        MenuSteps.home();
    }

    @Test
    public void newsListsTheHeadlinesAndShowsADetail() throws Exception {
        AppRun.select("Talkzo News");
        AppRun.waitServer("< NIR");
        // Waits for a NewsScreen holding exactly three items, not just for the screen type.
        AppRun.waitFor("three headlines", () -> AppRun.screen() instanceof NewsScreen && AppRun.screen().size() == 3);
        String list = AppRun.text();
        assertTrue(list, list.contains("Welcome") && list.contains("Rooms are open") && list.contains("Credits"));
        AppRun.select("Rooms are open");
        AppRun.waitServer("< NIG|2");
        // The detail counts as loaded once a Date: line shows.
        AppRun.waitFor("the news detail", () -> AppRun.text().contains("Date: "));
        String detail = AppRun.text();
        assertTrue(detail, detail.contains("Rooms are open") && detail.contains("Browse the rooms list to join"));
    }

    @Test
    public void helpAboutAndPrivacy() throws Exception {
        assertTrue(welcome, welcome.contains("Privacy Policy at chatwave.example/privacy"));
        AppRun.select("Settings");
        AppRun.waitScreen(SettingsScreen.class);
        AppRun.select("Help");
        AppRun.waitFor("the help screen", () -> "Help".equals(AppRun.screen().getTitle()));
        String help = AppRun.text();
        assertTrue(help, help.contains("Message was read") && help.contains("Offline with notifications"));
        AppRun.select("Visit site");
        // waitUrl returns the opened address, which must be the help page.
        assertEquals("http://www.chathub.example/help", AppRun.waitUrl("http://www.chathub.example/help"));
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(SettingsScreen.class);
        AppRun.select("About");
        AppRun.waitFor("the About dialog", () -> AppRun.dialog() != null);
        String about = AppRun.text();
        assertTrue(about, about.contains("v1.0.0") && about.contains("View our privacy policy"));
        AppRun.key(AppRun.LEFT_SOFT);
    }

    @Test
    public void keypadShortcutsOpenTheirScreens() throws Exception {
        AppRun.select("Settings");
        AppRun.select("2go Shortcuts");
        assertTrue(AppRun.text(), AppRun.text().contains("Press 0 anywhere for shortcut"));
        // 0 brings up the shortcut help, and the next digit picks a target: here 3 chats, 5
        // presence, 4 credits, 6 mute and 1 profile.
        AppRun.key('0');
        assertTrue(ListScreen2.shortcutHelpVisible);
        AppRun.key('3');
        AppRun.waitScreen(ChatsScreen.class);
        AppRun.key('0');
        AppRun.key('5');
        AppRun.waitFor("Update Presence", () -> "Update Presence".equals(AppRun.screen().getTitle()));
        AppRun.key('0');
        AppRun.key('4');
        AppRun.waitFor("Get GoCredits", () -> "Get GoCredits".equals(AppRun.screen().getTitle()));
        // Shortcut 6 flips mute, so whatever the state was before, it must be the opposite after.
        boolean muted = DeviceInfo.isMuted();
        AppRun.key('0');
        AppRun.key('6');
        assertEquals(!muted, DeviceInfo.isMuted());
        AppRun.key('0');
        AppRun.key('1');
        AppRun.waitScreen(ProfileScreen.class);
        MenuSteps.home();
        // From the main menu a digit works without the 0 first: 2 opens Friends and 6 opens news.
        AppRun.key('2');
        AppRun.waitScreen(FriendsScreen.class);
        MenuSteps.home();
        AppRun.key('6');
        AppRun.waitScreen(NewsScreen.class);
    }
}
