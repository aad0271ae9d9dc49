/*
 * Plays bob's side by hand: his peer client sends SUSF or SUSC and FLP lines for share ids 1 to 4.
 * Each time, focusShare moves alice's focus onto the matching chat row before a menu command. Each
 * step then waits for the request alice's app sends (SUA or SUR) and for the visible result: the
 * image viewer, the saved file, the friend-request answer, or no data passed on. The ids must stay
 * distinct, because share() finds rows by id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 36: items a friend shares into the chat. A photo: "Accept" downloads it and shows it in the viewer. A
 * file: "Accept", then "Save" into a folder of the file browser writes it to the phone. A friend card:
 * "Accept" asks the server to add that friend. Another photo: "Decline" refuses it (SUR).
 */
public class ChatSharedItemsTest {

    @Test
    public void acceptViewSaveAndDeclineSharedItems() throws Exception {
        // The target folder exists before the app starts, so the browser lists it when saving.
        File saved = new File(AppRun.fileRoot(), "saved");
        saved.mkdirs();
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,carol:1111:0820000000",
            "--friends", "alice-bob,bob-carol");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.openChat("bob");

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB),
            "png", png);
        // Share 1 names no file after alice, while share 2 below adds hello.txt. The PNG goes out
        // as one chunk, index 0.
        bob.send("SUSF", "1", "1", "alice");
        bob.send("FLP", "1", "0", Base64.getEncoder().encodeToString(png.toByteArray()));
        focusShare("1");
        AppRun.menu("Accept");
        AppRun.waitServer("< SUA|1");
        AppRun.waitScreen(ImageViewScreen.class);
        assertTrue(AppRun.text(), AppRun.text().indexOf("imageId=1") >= 0);
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(ChatView.class);

        bob.send("SUSF", "2", "1", "alice", "hello.txt");
        bob.send("FLP", "2", "0", Base64.getEncoder().encodeToString("hello file".getBytes("UTF-8")));
        focusShare("2");
        AppRun.menu("Accept");
        AppRun.waitServer("< SUA|2");
        AppRun.menu("Save");
        AppRun.waitScreen(FileBrowserScreen.class);
        AppRun.select("saved");
        AppRun.select("Save");
        AppRun.waitText("Your file has been saved");
        assertEquals("hello file", new String(Files.readAllBytes(new File(saved, "hello.txt").toPath()), "UTF-8"));
        AppRun.key(AppRun.LEFT_SOFT);

        bob.send("SUSC", "carol", "alice");
        // The test waits for the offer line sent to alice, carrying share id 3, before it looks
        // for the row.
        AppRun.waitServer("> SUE|3|C|bob|carol@chatly.example");
        focusShare("3");
        AppRun.menu("Accept");
        AppRun.waitServer("< SUA|3");
        AppRun.waitServer("> RAR|0|11|Add Friend|Your friend request has been sent to carol.");

        bob.send("SUSF", "4", "1", "alice");
        bob.send("FLP", "4", "0", Base64.getEncoder().encodeToString(png.toByteArray()));
        focusShare("4");
        AppRun.menu("Decline");
        AppRun.waitServer("< SUR|4");
        // The server log must hold no FLP line for share 4 sent to alice after the decline.
        assertTrue(AppRun.serverLog(), AppRun.serverLog().indexOf("> FLP|4|") < 0);
    }

    /** Waits for the shared item of the id in the chat and moves the focus onto it. */
    private static void focusShare(final String id) throws Exception {
        AppRun.waitFor("share " + id, new Callable<Boolean>() {
            public Boolean call() {
                return share(id) >= 0;
            }
        });
        // Any open dialog is closed with the left soft key until none is left, so the arrow keys
        // reach the chat list.
        while (AppRun.dialog() != null) {
            AppRun.key(AppRun.LEFT_SOFT);
        }
        // Focus moves one row per key press toward the share, DOWN or UP depending on the side,
        // for at most 20 presses. share(id) is read again on each pass. For example, focus at 2
        // and the row at 5 takes three DOWN presses.
        for (int i = 0; i < 20 && AppRun.screen().getFocusedIndex() != share(id); i++) {
            AppRun.key(AppRun.screen().getFocusedIndex() < share(id) ? AppRun.DOWN : AppRun.UP);
        }
    }

    /**
     * Returns the index of the ProgressItem whose ShareItem source has this id, or -1 if the
     * current screen has none.
     */
    private static int share(String id) {
        ListScreen2 chat = AppRun.screen();
        for (int i = 0; i < chat.size(); i++) {
            if (chat.getItem(i) instanceof ProgressItem && ((ProgressItem) chat.getItem(i)).getSource() instanceof ShareItem
                    && id.equals(((ShareItem) ((ProgressItem) chat.getItem(i)).getSource()).getId())) {
                return i;
            }
        }
        return -1;
    }
}
