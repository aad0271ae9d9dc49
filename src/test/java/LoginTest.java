import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: log in with the mobile number and PIN; a wrong PIN is refused and the login screen says so. */
public class LoginTest {

    @Test
    public void wrongPinIsRefusedThenTheRightOneReachesTheChats() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.enterMobileNumber("0821234567");
        AppRun.waitScreen(LoginScreen.class);
        AppRun.enterText("9999", "Done");
        AppRun.select("Login");
        // The server refuses the wrong PIN with AE. The app must stay on the login screen and show
        // an error dialog.
        AppRun.waitServer("> AE|");
        AppRun.waitScreen(LoginScreen.class);
        AppRun.waitDialog();
        assertTrue(AppRun.text(), AppRun.text().indexOf("Wrong username or PIN") >= 0);
        // This closes the dialog before the right PIN is typed.
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.fill("Your PIN", "1234");
        AppRun.select("Login");
        AppRun.waitScreen(ChatsScreen.class);
        assertTrue(AppRun.waitServer("> 0L").length() > 0);
        AppRun.waitServer("< MPG");
    }
}
