import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 45: report a room user: room menu "Report Abuse", the user, a reason. */
public class RoomReportTest {

    @Test
    public void reportARoomUser() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,carol:1111:0831111111");
        Peer carol = new Peer("carol", "1111");
        carol.send("CRJ", RoomSteps.LOBBY);
        carol.waitFor("CRJ|");
        AppRun.login("0821234567", "1234");
        RoomSteps.openRooms();
        RoomSteps.join("Chat", "Lobby");

        AppRun.menu("Report Abuse");
        RoomSteps.waitText("Select who to report");
        RoomSteps.waitText("text=carol");
        AppRun.select("carol");
        RoomSteps.waitText("report carol:");
        RoomSteps.selectInDialog("Swearing");
        String report = AppRun.waitServer("< CRRU|");
        assertTrue(report, report.endsWith("< CRRU|\\x1frooms\\x1fChat\\x1fLobby|carol|1"));
        AppRun.waitServer("> CRRUR|0|0|Thank you.");
        AppRun.waitScreen(ChatPanel.class);
        RoomSteps.waitText("Thank you. Your report");
        assertTrue(AppRun.text(), AppRun.text().indexOf("title=Report Abuse") >= 0);
    }
}
