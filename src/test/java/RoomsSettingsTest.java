/*
 * Checks the rooms nick form, reached from Edit Profile and from the rooms menu. A nick the server
 * rejects gets an FV hint while typing and a PFU refusal on Update. An accepted nick is saved,
 * shown on the profile and stored as field 13 of alice's server profile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15: the rooms settings (the rooms nick), from Edit Profile, "Your Rooms Settings", and from the Rooms menu,
 * "Rooms Settings": a nick the server does not accept is refused, a good one is kept and shown on the profile.
 */
public class RoomsSettingsTest {

    /**
     * Set on the first call so both tests share one app run and one login.
     */
    private static boolean started;

    private static synchronized void home() throws Exception {
        if (!started) {
            started = true;
            AppRun.start("--users", "alice:1234:0821234567");
            AppRun.login("0821234567", "1234");
        }
        MenuSteps.home();
    }

    private static void nickFormShows(String nick) throws Exception {
        AppRun.waitScreen(EditRoomsSettingsScreen.class);
        AppRun.waitText("fieldName=roomsnick label2=Rooms Nick labelLines=[Rooms Nick] textLines=[" + nick + "]");
    }

    @Test
    public void badNickIsRefusedGoodOneIsKeptAndShown() throws Exception {
        home();
        AppRun.select("My Profile");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.menu("Edit Profile");
        AppRun.waitScreen(EditProfileMenu.class);
        AppRun.select("Your Rooms Settings");
        nickFormShows("alice");

        AppRun.fill("Rooms Nick", "no way");
        AppRun.waitServer("> FV|13|0|0|Use 3 to 20 letters, digits or underscores.");
        AppRun.waitText("Use 3 to 20 letters, digits or");
        AppRun.select("Update");
        AppRun.waitServer("< PFU|13|13|no way");
        // The last PFU field is the outcome: 1 leads to the refusal dialog here, and 0 leads to
        // the profile screen below.
        AppRun.waitServer("> PFU|0|13|1");
        AppRun.waitText("title=Could not validate");
        AppRun.key(AppRun.LEFT_SOFT);

        AppRun.fill("Rooms Nick", "Ali_B");
        AppRun.waitServer("> FV|13|0|1");
        AppRun.select("Update");
        AppRun.waitServer("> PFU|0|13|0");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.waitText("caption=Rooms Nick: text=Ali_B");
        assertEquals("Ali_B", chatserver.ProfileProbe.field("alice", 13));
    }

    @Test
    public void roomsMenuOpensTheSameSettings() throws Exception {
        home();
        AppRun.select("Talkzo Rooms");
        AppRun.waitScreen(RoomsMenu.class);
        AppRun.select("Rooms Settings");
        // Compares against whatever the server holds, since the other test may already have
        // changed the nick.
        nickFormShows(chatserver.ProfileProbe.field("alice", 13));
        assertTrue(AppRun.text(), AppRun.text().contains("Your rooms nick is how you appear to others in chat rooms."));
    }
}
