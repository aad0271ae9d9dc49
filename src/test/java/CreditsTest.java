/*
 * Points the app's SMS log at a temp file, seeds one premium offer (short code 31337, keyword
 * CREDITS 50) and walks the credits menu. Picking the offer must write the SMS to the log and send
 * COR to the server. The request notice and then the server's unpaid answer are each cleared with
 * the left soft key. The manual-instructions entry must then show the short code.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Job 51: get credits by premium SMS; the SMS goes out, the credit request reaches the server, which answers unpaid. */
public class CreditsTest {

    @Test
    public void premiumSmsCreditRequestIsAnsweredUnpaid() throws Exception {
        File sms = File.createTempFile("sms", ".log");
        // The check below reads this file for the short code and the message, separated by a tab.
        System.setProperty("sms.log", sms.getPath());
        AppRun.start("--users", "alice:1234:0821234567", "--offers", "31337:R5:50 Credits:CREDITS 50");
        AppRun.login("0821234567", "1234");
        MenuSteps.home();
        AppRun.select("Get TalkzoCredits");
        AppRun.waitFor("the credit offers", () -> AppRun.text().contains("Get 50 Credits (R5)"));
        assertTrue(AppRun.text(), AppRun.text().contains("Get GoCredits Manually"));
        AppRun.select("Get 50 Credits (R5)");
        AppRun.waitServer("< COR|31337|CREDITS 50");
        assertTrue(new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8).contains("31337\tCREDITS 50"));
        AppRun.waitServer("> I|Get Credits|No payment");
        AppRun.waitFor("the request notice", () -> MenuSteps.flat().contains("A request has been sent for 50 Credits"));
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitFor("the server's unpaid answer", () -> MenuSteps.flat().contains("no credits were added"));
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.select("Get GoCredits Manually");
        AppRun.waitFor("the manual instructions", () -> MenuSteps.flat().contains("To get more GoCredits SMS"));
        assertTrue(AppRun.text(), AppRun.text().contains("31337"));
    }
}
