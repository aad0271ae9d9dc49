import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, and job 3's username path: "Switch Accounts" logs out to the username+PIN login screen, where another
 * user logs in with username and PIN.
 */
public class SwitchAccountsTest {

    @Test
    public void switchAccountsLogsOutAndAnotherUserLogsInWithUsernameAndPin() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321");
        AppRun.login("0821234567", "1234");
        AppRun.waitServer("#1 < MPG");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Switch Accounts");
        AppRun.waitScreen(LoginScreen.class);
        // The first connection must be closed before bob's login, so that login appears on #2.
        AppRun.waitServer("#1 closed");
        // label2 shows a username field, so this is the username-and-PIN path.
        assertTrue(AppRun.text(), AppRun.text().indexOf("label2=Your Username") >= 0);

        AppRun.fill("Your Username", "bob");
        AppRun.fill("Your PIN", "5678");
        AppRun.select("Login");
        AppRun.waitScreen(ChatsScreen.class);
        // bob logs in by username on a new connection.
        String login = AppRun.waitServer("#2 < LI|bob|");
        assertTrue(login, AppRun.waitServer("#2 > 0L").length() > 0);
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        assertTrue(AppRun.text(), AppRun.text().indexOf("bob@") >= 0);
    }
}
