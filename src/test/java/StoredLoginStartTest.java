import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import chatserver.AccountProbe;

/**
 * Job 1, the start after a stored login: once logged in, the stored stage (5) and credentials take the app
 * straight back to a logged-in session, with no login screen, whenever it connects again; meanwhile the main
 * menu shows the connection status. (A second MIDlet start in one JVM would keep the first one's statics, so
 * the stored-stage start is driven by the reconnect, which runs the same Ads.showStartScreen switch.)
 */
public class StoredLoginStartTest {

    @Test
    public void storedLoginLogsInAgainByItselfAfterTheLinkDrops() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.login("0821234567", "1234");
        AppRun.waitServer("#1 < MPG");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);

        // The server lock is held while the callable runs, so the client cannot reconnect until
        // the status row has been read.
        String status = AccountProbe.dropConnection("alice", new Callable<String>() {
            public String call() throws Exception {
                AppRun.waitText("CheckItem: label=Select text=");
                return AppRun.text();
            }
        });
        // Either text is accepted: the first reconnect attempt may or may not have failed by the
        // time the row is read.
        assertTrue(status, status.indexOf("text=Cannot connect") >= 0 || status.indexOf("text=Connecting") >= 0);

        // "#2" is the second accepted connection, so this login comes from the reconnect and not
        // from the first session.
        String login = AppRun.waitServer("#2 < LI|alice|");
        assertTrue(login, AppRun.waitServer("#2 > 0L").length() > 0);
        AppRun.waitFor("the status row to go", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppRun.text().indexOf("text=Connecting") < 0 && AppRun.text().indexOf("text=Cannot connect") < 0;
            }
        });
        assertTrue(AppRun.text(), AppRun.screen() instanceof MainMenuScreen && AppRun.text().indexOf("text=Chats") >= 0);
        // The reconnect must log in directly, with no REGRC on the second connection.
        assertTrue(AppRun.serverLog(), AppRun.serverLog().indexOf("#2 < REGRC") < 0);
        AppRun.select("Chats");
        AppRun.waitScreen(ChatsScreen.class);
    }
}
