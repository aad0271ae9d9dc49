/*
 * Drives the app's user interface as alice against a local server, with bob connected as a peer
 * client, and checks her profile screens, the browser hand-off for a number change, and status and
 * presence updates. Every test first calls openProfile, which starts the server and logs in only
 * on its first call, then always returns to My Profile, so the tests don't rely on one another's
 * order. Checks read the rendered screen text, the lines alice sends to the server, and the lines
 * bob receives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Jobs 8 to 11 on alice's own profile, with her friend bob on the server as a peer client: view the profile and
 * the star progress, change the mobile number (the browser hand-off), update the status message and set the
 * presence; bob sees the status and the presence.
 */
public class ProfileTest {

    /**
     * Set only after the server has started and alice has logged in, so a non-null value tells
     * openProfile that setup is done.
     */
    private static Peer bob;

    /** Logs alice in once (bob too), then goes from wherever the app is to My Profile. */
    private static synchronized void openProfile() throws Exception {
        if (bob == null) {
            // Each user entry reads name:password:number, and the friends entry pairs alice with
            // bob, so bob receives her status and presence updates.
            AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
            AppRun.login("0821234567", "1234");
            bob = new Peer("bob", "5678");
        }
        // Going home before selecting the menu item lets a test start from whatever screen the
        // previous test left open.
        MenuSteps.home();
        AppRun.select("My Profile");
        AppRun.waitScreen(ProfileScreen.class);
        // Waiting for the last field's caption ensures the profile is filled in before a test
        // reads its text.
        AppRun.waitText("Rooms Nick:");
    }

    /** The text of the status line on the profile (a StatusItem keeps it as wrapped lines). */
    private static String statusShown() throws Exception {
        // labelLines is private, so reflection is the only way to read the wrapped lines.
        java.lang.reflect.Field f = StatusItem.class.getDeclaredField("labelLines");
        f.setAccessible(true);
        for (int i = 0; i < AppRun.screen().size(); i++) {
            if (AppRun.screen().getItem(i) instanceof StatusItem) {
                StringBuffer sb = new StringBuffer();
                for (TextLine line : (TextLine[]) f.get(AppRun.screen().getItem(i))) {
                    // Joins the wrapped lines with single spaces, so lines "Out for" and "lunch"
                    // read "Out for lunch".
                    sb.append(sb.length() > 0 ? " " : "").append(line.getPlainText());
                }
                return sb.toString();
            }
        }
        // Null when the screen has no StatusItem.
        return null;
    }

    @Test
    public void profileShowsTheServersDataAndTheStarProgress() throws Exception {
        openProfile();
        String t = AppRun.text();
        assertTrue(t, t.contains("caption=Username: text=alice"));
        assertTrue(t, t.contains("caption=Number: text=0821234567"));
        // A new user is expected at the first star level.
        assertTrue(t, t.contains("caption=Star: text=" + StatusTexts.starLevelNames[0]));
        assertTrue(t, t.contains("caption=Rooms Nick: text=alice"));
        assertTrue(t, t.contains("Not verified."));
        AppRun.menu("View Star Progress");
        AppRun.waitFor("the stars screen", new Callable<Boolean>() {
            public Boolean call() {
                return "Parlo Stars".equals(AppRun.screen().getTitle());
            }
        });
        t = AppRun.text();
        assertTrue(t, t.contains("caption=Current star: text=" + StatusTexts.starLevelNames[0]));
        assertTrue(t, t.contains("caption=Next star: text=" + StatusTexts.starLevelNames[1]));
        assertTrue(t, t.contains("Boost Your Star"));
    }

    @Test
    public void changeNumberOpensTheSitesPageForTheUser() throws Exception {
        openProfile();
        AppRun.menu("Edit Profile");
        AppRun.waitScreen(EditProfileMenu.class);
        AppRun.select("Your Mobile Number");
        String url = AppRun.waitUrl("https://m.chatter.example/changeNumber.php");
        // The page is opened with alice's name and password as query parameters.
        assertEquals("https://m.chatter.example/changeNumber.php?user=alice&pass=1234&plat=0", url);
    }

    @Test
    public void newStatusIsSentShownAndReachesTheFriend() throws Exception {
        openProfile();
        // Bob's line count is taken before acting, so the waits below look only at lines bob
        // receives after this point.
        int seen = bob.lines().size();
        AppRun.menu("Update Status");
        AppRun.enterText("Out for lunch", "Send");
        // The replaceFirst call strips a leading "#digits " tag, so "#12 < STU|Out for lunch"
        // compares as "< STU|Out for lunch".
        assertEquals("< STU|Out for lunch", AppRun.waitServer("< STU|").replaceFirst("^#\\d+ ", ""));
        AppRun.waitScreen(ProfileScreen.class);
        assertEquals("Out for lunch", statusShown());
        assertTrue(bob.waitFor("STUT|alice@", seen).startsWith("STUT|alice@chatly.example|Out for lunch|"));
    }

    @Test
    public void presenceChangesReachTheFriend() throws Exception {
        openProfile();
        int seen = bob.lines().size();
        AppRun.menu("Update Presence");
        AppRun.select("Away");
        assertEquals("P|B|alice@chatly.example", bob.waitFor("P|", seen));
        // The count is taken again after each change, so the next wait can't match the P| line
        // already seen.
        seen = bob.lines().size();
        AppRun.waitScreen(ProfileScreen.class);
        assertTrue(AppRun.text(), AppRun.text().contains("AvatarItem: title=alice text=Away"));
        AppRun.menu("Update Presence");
        AppRun.select("Appear Offline");
        // Only the prefix is checked here, since this line carries more text after alice's
        // address.
        assertTrue(bob.waitFor("P|", seen).startsWith("P|U|alice@chatly.example|"));
        seen = bob.lines().size();
        AppRun.waitScreen(ProfileScreen.class);
        assertTrue(AppRun.text(), AppRun.text().contains("AvatarItem: title=alice text=Appearing Offline"));
        AppRun.menu("Update Presence");
        AppRun.select("Online");
        assertEquals("P|A|alice@chatly.example", bob.waitFor("P|", seen));
        AppRun.waitScreen(ProfileScreen.class);
        assertTrue(AppRun.text(), AppRun.text().contains("AvatarItem: title=alice text=Online"));
    }
}
