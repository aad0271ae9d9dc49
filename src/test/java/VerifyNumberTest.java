import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 7: verify the own mobile number by premium SMS. The server offers one premium-SMS tariff (COO); My Profile,
 * "Verify Number", "Verify", then "Yes" on the cost prompt sends the verify SMS to the tariff number through the
 * SMS stand-in. Nothing is paid: the server never marks the number verified, and the profile still says so.
 */
public class VerifyNumberTest {

    @Test
    public void verifySmsGoesToTheTariffNumberAndTheNumberStaysUnverified() throws Exception {
        final File sms = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", sms.getPath());
        AppRun.start("--users", "alice:1234:0821234567", "--offers", "31555:R5.00:50 GoCredits:CREDITS 50");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("My Profile");
        AppRun.waitScreen(ProfileScreen.class);
        // The profile answer must arrive first, so the verify text can show the stored mobile
        // number.
        AppRun.waitServer("> MPG|");
        AppRun.menu("Verify Number");
        assertTrue(AppRun.text(), AppRun.text().contains("(0821234567) has not"));
        AppRun.key(AppRun.LEFT_SOFT); // Verify
        assertTrue(AppRun.text(), AppRun.text().contains("R5.00"));
        AppRun.key(AppRun.LEFT_SOFT); // Yes
        AppRun.waitFor("the SMS", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sms.length() > 0;
            }
        });
        // The line holds the tariff number, a tab, then the verify text with the username. It is
        // not the offer's own SMS text.
        assertEquals("31555\tParlo verify app alice", new String(Files.readAllBytes(sms.toPath()), "UTF-8").trim());
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.select("My Profile");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.waitText("Not verified.");
        // No dialog is left open after the profile reloads.
        assertTrue(AppRun.dialog() == null);
    }
}
