import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the app starts, shows its loading screen, reaches the server through the JAD's ip and shows the welcome screen. */
public class StartTest {

    @Test
    public void newInstallReachesWelcomeScreenOverTheLocalServer() throws Exception {
        AppRun.start();
        AppRun.waitScreen(WelcomeScreen.class);
        // A non-empty result shows the client's delta line arrived before CSD is awaited.
        assertTrue(AppRun.waitServer("< delta").length() > 0);
        AppRun.waitServer("< CSD|");
    }
}
