import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 4: on the PIN prompt, "Forgot Password" asks the server for the user's PIN and shows its answer. */
public class ForgotPinTest {

    @Test
    public void forgotPasswordSendsTheRequestAndShowsTheAnswer() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.waitScreen(WelcomeScreen.class);
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitScreen(SearchScreen.class);
        AppRun.select("South Africa");
        AppRun.waitScreen(MobileNumberScreen.class);
        AppRun.enterText("0821234567", "Done");
        AppRun.waitServer("> REGFV||mobileNumber|1");
        AppRun.select("Continue");
        AppRun.waitScreen(LoginScreen.class);
        assertTrue(AppRun.text(), AppRun.text().indexOf("PIN for 0821234567") >= 0);

        AppRun.select("Forgot Password");
        AppRun.waitServer("< PR|alice");
        AppRun.waitServer("PIN reminder for alice");
        AppRun.waitServer("> I|Forgot PIN|");
        AppRun.waitFor("the answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppRun.dialog() != null;
            }
        });
        assertTrue(AppRun.text(), AppRun.text().indexOf("title=Forgot PIN") >= 0 && AppRun.text().indexOf("reminder was written to") >= 0);
        assertTrue(AppRun.screen() instanceof LoginScreen);
    }
}
