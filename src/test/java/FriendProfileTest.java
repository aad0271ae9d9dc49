/*
 * Checks alice's view of bob's profile and photos. The setup makes a folder to save into under the
 * app's file root and starts the app. Over his own socket, bob then sets a status text, uploads a
 * blank 30 by 20 PNG through the FUB, FUP and FUE lines, and adds it to his album under the key
 * the server returned; alice logs in afterwards. One test reads the profile screen, including the
 * status lines held inside StatusItem. The other pages to the album photo, saves it into the
 * folder and checks the written file's pixel size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 26 and 27: a friend's profile; the friend's album photo, viewed and saved into the phone's files. */
public class FriendProfileTest {

    /**
     * The folder under the app's file root that the save test picks in the file browser.
     */
    private static File saved;
    /**
     * The key the server assigned to bob's upload; later log lines and the saved file name contain
     * it.
     */
    private static String photoKey;

    @BeforeClass
    public static void logIn() throws Exception {
        saved = new File(AppRun.fileRoot(), "saved");
        saved.mkdirs();
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        bob.send("STU", "Out fishing");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        bob.send("FUB", "7", "1", "1", "photo.png", "0");
        bob.send("FUP", "7", "0", Base64.getEncoder().encodeToString(png.toByteArray()));
        bob.send("FUE", "7");
        String uploaded = bob.waitFor("FUER|7|0|");
        // The upload answer is split on '|': for "FUER|7|0|k|x", field 3 is the key k and field 4,
        // x, is passed on in the album line.
        photoKey = Peer.field(uploaded, 3);
        bob.send("PAIU", "0", photoKey, Peer.field(uploaded, 4), "0");
        bob.waitFor("PAIUR|0|0|0");
        AppRun.login("0821234567", "1234");
    }

    private static void openBob(String command) throws Exception {
        MenuSteps.openFriends("[C bob A]");
        AppRun.focusRow("[C bob");
        AppRun.menu(command);
    }

    @Test
    public void viewAFriendsProfile() throws Exception {
        openBob("View Profile");
        AppRun.waitScreen(ProfileScreen2.class);
        AppRun.waitServer("< PG|bob@chatly.example");
        AppRun.waitText("caption=Currently: text=Online");
        assertTrue(AppRun.text(), AppRun.text().indexOf("caption=Username: text=bob") >= 0);
        StringBuffer status = new StringBuffer();
        // The status text is gathered from the private labelLines of every StatusItem by
        // reflection, then joined and trimmed before comparing.
        for (int i = 0; i < AppRun.screen().size(); i++) {
            if (AppRun.screen().getItem(i) instanceof StatusItem) {
                java.lang.reflect.Field lines = StatusItem.class.getDeclaredField("labelLines");
                lines.setAccessible(true);
                for (TextLine line : (TextLine[]) lines.get(AppRun.screen().getItem(i))) {
                    status.append(line.getPlainText());
                }
            }
        }
        assertEquals("Out fishing", status.toString().trim());
    }

    @Test
    public void viewAndSaveAFriendsPhoto() throws Exception {
        openBob("View Photos");
        AppRun.waitScreen(PhotoViewer.class);
        // The logged photo list for bob must name the uploaded key, written after the literal text
        // \x02 as the log prints it.
        AppRun.waitServer("> PAIGR|0|0|bob|5|0\\x02" + photoKey);
        AppRun.key(AppRun.RIGHT); // the profile photo comes first; bob has none, his album photo is next
        AppRun.waitServer("< IG2||" + photoKey);
        // The photo counts as loaded once the screen carries at least one command, so Save can be
        // picked from the menu.
        AppRun.waitFor("the photo", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppRun.screen().getCommands() != null && AppRun.screen().getCommands().size() > 0;
            }
        });
        AppRun.menu("Save");
        AppRun.waitScreen(FileBrowserScreen.class);
        AppRun.select("saved");
        AppRun.select("Save");
        AppRun.waitText("The image was saved.");
        // The file name is built from the photo key with a .jpg ending; reading it back must give
        // the 30 by 20 size of the image bob uploaded.
        File file = new File(saved, "2go_" + photoKey + ".jpg");
        assertTrue(file.getPath(), file.exists());
        java.awt.image.BufferedImage image = ImageIO.read(file);
        assertEquals(30, image.getWidth());
        assertEquals(20, image.getHeight());
    }
}
