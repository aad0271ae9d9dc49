import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: on the PIN prompt, "Forgot Password" asks the server for the user's PIN and shows its answer. */
public class ForgotPinTest {

    @Test
    public void forgotPasswordSendsTheRequestAndShowsTheAnswer() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.enterMobileNumber("0821234567");
        AppRun.waitScreen(LoginScreen.class);
        assertTrue(AppRun.text(), AppRun.text().indexOf("PIN for 0821234567") >= 0);

        AppRun.select("Forgot Password");
        // The request names the user, not the mobile number typed on the first screen.
        AppRun.waitServer("< PR|alice");
        AppRun.waitServer("PIN reminder for alice");
        AppRun.waitServer("> I|Forgot PIN|");
        AppRun.waitDialog();
        assertTrue(AppRun.text(), AppRun.text().indexOf("title=Forgot PIN") >= 0 && AppRun.text().indexOf("reminder was written to") >= 0);
        // After the answer dialog, the app stays on the PIN prompt.
        assertTrue(AppRun.screen() instanceof LoginScreen);
    }
}
