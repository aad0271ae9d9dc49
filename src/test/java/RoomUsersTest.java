/*
 * Opens the Lobby's user list, which sends CRQ and waits for CRQT. Picking carol then sends CRUPG
 * and shows her rooms profile built from the CRUPGR answer.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 42: show the users of a room and view one user's rooms profile. */
public class RoomUsersTest {

    @Test
    public void showUsersAndViewAProfile() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,carol:1111:0831111111");
        RoomSteps.joinLobbyAfterCarol();

        AppRun.menu("Show Users");
        AppRun.waitServer("< CRQ|\\x1frooms\\x1fChat\\x1fLobby");
        AppRun.waitServer("> CRQT");
        AppRun.waitText("Select someone to view their");
        String users = AppRun.text();
        assertTrue(users, users.indexOf("text=carol") >= 0 && users.indexOf("text=alice") >= 0);

        AppRun.select("carol");
        AppRun.waitServer("< CRUPG|\\x1frooms\\x1fChat\\x1fLobby|carol");
        AppRun.waitServer("> CRUPGR|0|");
        AppRun.waitScreen(ProfileScreen2.class);
        AppRun.waitText("2go Rooms Information");
        assertTrue(AppRun.text(), AppRun.text().indexOf("title=carol") >= 0);
        // The profile menu must offer both a friend request and an abuse report. Labels are joined
        // with ';' so each check matches a whole label.
        String menu = RoomSteps.menuLabels();
        assertTrue(menu, menu.indexOf("Send Friend Request;") >= 0 && menu.indexOf("Report Abuse;") >= 0);
    }
}
