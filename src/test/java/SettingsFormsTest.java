/*
 * Exercises three Settings entries with alice and her friend bob. General settings are checked in
 * the SS line, in DeviceInfo, and by offline bob appearing in Friends. For alert settings, bob
 * coming online must vibrate the device and play the alert tone. This is observed through a proxy
 * around the emulator device and through AudioPlayer's private fields. Gateways and the add-friend
 * options come from GCS requests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Jobs 57 (general settings), 58 (alert settings; an alert on an event) and 60 (gateways), from Settings. */
public class SettingsFormsTest {
    /**
     * Limits the app start and login to before the first test; every test then begins on the
     * Settings screen.
     */
    private static boolean started;

    @Before
    public void toSettings() throws Exception {
        if (!started) {
            started = true;
            AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
            AppRun.login("0821234567", "1234");
        }
        MenuSteps.home();
        AppRun.select("Settings");
        AppRun.waitScreen(SettingsScreen.class);
    }

    @Test
    public void generalSettingsAreStoredSentAndApplied() throws Exception {
        MenuSteps.home();
        AppRun.select("Friends");
        AppRun.waitScreen(FriendsScreen.class);
        // Before the change, bob, who is offline, must not be listed.
        assertFalse("offline bob hidden: " + AppRun.text(), AppRun.text().contains("ContactItem"));
        MenuSteps.home();
        AppRun.select("Settings");
        AppRun.select("General Settings");
        AppRun.waitScreen(GeneralSettingsForm.class);
        MenuSteps.choose("Show Offline Friends", "Yes");
        MenuSteps.choose("Show Profile Pics", "No");
        MenuSteps.choose("Text Size", "Large");
        // The text size change brings up a notice. The first right soft key press dismisses it
        // back to the form, and the second leaves the form, after which SS is awaited.
        AppRun.waitFor("the restart notice", () -> AppRun.text().contains("font size has been"));
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(GeneralSettingsForm.class);
        AppRun.key(AppRun.RIGHT_SOFT);
        String ss = AppRun.waitServer("< SS|J2ME|");
        // Looks for the run 1|0|0|2 at the end or anywhere in the line. The 2 matches the font
        // size DeviceInfo reports for Large below.
        assertTrue(ss, ss.endsWith("|1|0|0|2|0|0") || ss.contains("|1|0|0|2|"));
        assertTrue(DeviceInfo.isShowOfflineFriends());
        assertFalse(DeviceInfo.isShowPics());
        assertEquals(2, DeviceInfo.getFontSize());
        MenuSteps.home();
        AppRun.select("Friends");
        AppRun.waitFor("offline bob listed", () -> AppRun.text().contains("ContactItem"));
    }

    @Test
    public void alertSettingsAreStoredAndAFriendComingOnlineAlerts() throws Exception {
        AppRun.select("Alert Settings");
        AppRun.waitFor("Alert Settings", () -> "Alert Settings".equals(AppRun.screen().getTitle()));
        MenuSteps.choose("Friend Online", "Yes");
        MenuSteps.choose("Sound Volume", "Loud");
        assertTrue(DeviceInfo.isAlertEnabled(0));
        // Loud is stored as volume 99.
        assertEquals(99, DeviceInfo.getVolume());
        MenuSteps.home();
        final Vector<Integer> vibrations = new Vector<Integer>();
        // Replaces the emulator's static device with a proxy that records each vibrate argument
        // and forwards every call to the real device.
        Field device = org.microemu.device.DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        final Object real = device.get(null);
        device.set(null, Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {org.microemu.device.Device.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals("vibrate")) {
                        vibrations.addElement((Integer) args[0]);
                    }
                    return m.invoke(real, args);
                }
            }));
        // Reaches the sound player through the private getSoundPlayer and notes its current timer,
        // so a new timer object shows that a clip has started.
        Method sink = AppServices.class.getDeclaredMethod("getSoundPlayer");
        sink.setAccessible(true);
        final AudioPlayer audio = (AudioPlayer) sink.invoke(null);
        final Field playerField = AudioPlayer.class.getDeclaredField("player");
        playerField.setAccessible(true);
        // AudioPlayer starts a new tick timer when a clip reports STARTED
        final Field timerField = AudioPlayer.class.getDeclaredField("timer");
        timerField.setAccessible(true);
        final Object idleTimer = timerField.get(audio);
        Peer bob = new Peer("bob", "5678");
        AppRun.waitServer("> P|A|bob@");
        // Bob coming online must vibrate for 600 and start the tone, and the player field must
        // return to null once the tone ends.
        AppRun.waitFor("a vibration", () -> vibrations.contains(600));
        AppRun.waitFor("the alert tone", () -> timerField.get(audio) != idleTimer);
        AppRun.waitFor("the alert tone's end", () -> playerField.get(audio) == null);
        bob.close();
    }

    @Test
    public void gatewaysAndAddFriendOptionsListNoneFromTheServer() throws Exception {
        AppRun.select("Gateways");
        AppRun.waitServer("< GCS|\\x1fgateways_list");
        AppRun.waitFor("the gateways answer", () -> AppRun.text().contains("no gateways"));
        assertFalse(AppRun.text(), AppRun.text().contains("Item:"));
        MenuSteps.home();
        AppRun.select("Friends");
        AppRun.select("Find and add friends");
        AppRun.waitServer("< GCS|\\x1fgateways_addlist");
        AppRun.waitFor("the add-friend options", () -> AppRun.text().contains("By Username"));
        String options = AppRun.text();
        assertTrue(options, options.contains("By Mobile Number") && options.contains("Meet Someone"));
    }
}
