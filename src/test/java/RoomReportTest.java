/*
 * Reports carol from the Lobby's Report Abuse menu. The list of users comes from the server's CRQT
 * answer, and a reason is picked in a dialog. The server's CRRUR thank-you then shows on the chat
 * panel.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 45: report a room user: room menu "Report Abuse", the user, a reason. */
public class RoomReportTest {

    @Test
    public void reportARoomUser() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,carol:1111:0831111111");
        RoomSteps.joinLobbyAfterCarol();

        AppRun.menu("Report Abuse");
        AppRun.waitText("Select who to report");
        AppRun.waitServer("> CRQT");
        AppRun.waitText("text=carol");
        // The reporter's own name is left out of the users that can be reported.
        assertTrue(AppRun.text(), AppRun.text().indexOf("text=alice") < 0);
        AppRun.select("carol");
        AppRun.waitText("report carol:");
        RoomSteps.selectInDialog("Swearing");
        String report = AppRun.waitServer("< CRRU|");
        assertTrue(report, report.endsWith("< CRRU|\\x1frooms\\x1fChat\\x1fLobby|carol|1"));
        AppRun.waitServer("> CRRUR|0|0|Thank you.");
        AppRun.waitScreen(ChatPanel.class);
        AppRun.waitText("Thank you. Your report");
        assertTrue(AppRun.text(), AppRun.text().indexOf("title=Report Abuse") >= 0);
    }
}
