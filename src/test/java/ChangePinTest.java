/*
 * Logs alice in, opens Settings from the main menu and changes her pin through the Change Password
 * form. The first submit has a confirmation one digit off, so it must show the mismatch dialog and
 * send nothing. After the dialog is dismissed, only the confirmation is filled again while the
 * other fields keep their values. The second submit must send the new pin and leave it stored for
 * alice on the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.AccountProbe;

/** Job 6: Settings, "Change Password": a confirmation that differs is refused by the form; a matching one reaches the server. */
public class ChangePinTest {

    @Test
    public void mismatchIsRefusedThenTheNewPinIsSetOnTheServer() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.login("0821234567", "1234");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Settings");
        AppRun.waitScreen(SettingsScreen.class);
        AppRun.select("Change Password");
        AppRun.waitText("title=Change Password");
        AppRun.fill("Old Password:", "1234");
        AppRun.fill("New Password:", "258147");
        AppRun.fill("Confirm Password:", "258140");
        AppRun.select("Submit");
        AppRun.waitDialog();
        assertTrue(AppRun.text(), AppRun.text().indexOf("Passwords do not match.") >= 0);
        // No SPS line in the server log shows that the mismatch was caught on the phone.
        assertTrue(AppRun.serverLog().indexOf("< SPS") < 0);

        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.fill("Confirm Password:", "258147");
        AppRun.select("Submit");
        AppRun.waitServer("< SPS|258147");
        AppRun.waitScreen(SettingsScreen.class);
        // Reads the server's own record, not just the log line.
        assertEquals("258147", AccountProbe.pin("alice"));
    }
}
