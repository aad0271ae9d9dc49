import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Job 63: Settings, "Quit" closes the session and ends the MIDlet (notifyDestroyed). */
public class QuitTest {

    @Test
    public void quitEndsTheSessionAndTheMidlet() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.login("0821234567", "1234");
        // Kept before quitting, so that the same instance is checked after it is destroyed.
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(MainMenuScreen.class);
        AppRun.select("Settings");
        AppRun.waitScreen(SettingsScreen.class);
        AppRun.select("Quit");
        AppRun.waitFor("notifyDestroyed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads MIDlet's private `destroyed` field, which the emulator sets when
                // notifyDestroyed is called.
                java.lang.reflect.Field f = MIDlet.class.getDeclaredField("destroyed");
                f.setAccessible(true);
                return f.getBoolean(midlet);
            }
        });
        assertTrue(midlet instanceof Main);
        // The app's canvas is gone: the emulator shows its own launcher in its place.
        assertTrue(AppRun.describe(), !(AppRun.displayed() instanceof MainCanvas));
    }
}
