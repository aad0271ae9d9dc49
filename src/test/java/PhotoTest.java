/*
 * Drives the app through profile and album photo changes and checks, through the server log and a
 * second connected client, that each new photo is announced and can be downloaded. openPhotos
 * starts the app and logs in only on its first call, keeping bob and the PNG file in static fields
 * that all three tests share; every later call only walks back to the photo album form. fromCamera
 * and fromFile both end in use, which accepts the preview. Before each action a test records the
 * server log length and bob's line count, so later waits match only output produced after that
 * point.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Jobs 12 and 13: alice changes her profile photo from the camera stand-in and from a file on the phone's file
 * system (JSR-75), and adds, views, changes and removes an album photo; "Use" on the preview sends it. Her friend
 * bob, a peer client, is told of the new photos and fetches them from the server.
 */
public class PhotoTest {

    private static Peer bob;
    private static File photo;

    /**
     * Synchronized and guarded by bob being null, so the camera setting, the 40×30 PNG and the
     * login happen once per run; the steps after the guard run on every call and leave the app on
     * the album form.
     */
    private static synchronized void openPhotos() throws Exception {
        if (bob == null) {
            // The snapshot is configured as 160×120, which is exactly the size
            // profilePhotoFromTheCamera later asserts on the image bob downloads.
            System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120");
            File dir = new File(AppRun.fileRoot(), "Photos");
            dir.mkdirs();
            photo = new File(dir, "me.png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", photo);
            AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
            AppRun.login("0821234567", "1234");
            bob = new Peer("bob", "5678");
        }
        MenuSteps.home();
        AppRun.select("My Profile");
        AppRun.waitScreen(ProfileScreen.class);
        // Opening the profile makes the server send a PAIGR answer; waiting for it keeps "Update
        // Photos" from being chosen before the profile has loaded.
        AppRun.waitServer("> PAIGR|");
        AppRun.menu("Update Photos");
        AppRun.waitScreen(PhotoAlbumForm.class);
    }

    /** "Profile Pic from Cam" in the source dialog, a snapshot with fire, then "Use" on the preview. */
    private static void fromCamera() throws Exception {
        AppRun.key(AppRun.FIRE);
        AppRun.waitFor("the viewfinder", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.displayed() != AppRun.canvas();
            }
        });
        AppRun.waitFor("the camera's preview on the viewfinder", new Callable<Boolean>() {
            public Boolean call() {
                java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                    org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
                // Samples one pixel near the left edge at mid-height of the emulator's display.
                // The wait ends only when that pixel is within 0.05 of saturation 0.5 and
                // brightness 0.9, so the second fire is not pressed before the preview is drawn.
                int rgb = shown.getRGB(1, shown.getHeight() / 2);
                float[] hsb = java.awt.Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
                return Math.abs(hsb[1] - 0.5f) < 0.05f && Math.abs(hsb[2] - 0.9f) < 0.05f;
            }
        });
        AppRun.key(AppRun.FIRE);
        use();
    }

    /** "Profile Pic from File", the Photos folder, me.png, then "Use" on the preview. */
    private static void fromFile() throws Exception {
        AppRun.key(AppRun.DOWN);
        AppRun.key(AppRun.FIRE);
        AppRun.waitScreen(FileBrowserScreen.class);
        AppRun.waitText("Photos");
        AppRun.select("Photos");
        AppRun.waitText("me.png");
        AppRun.select("me.png");
        use();
    }

    private static void use() throws Exception {
        PreviewScreen preview = AppRun.waitScreen(PreviewScreen.class);
        assertEquals("Use", preview.getLeftLabel());
        AppRun.key(AppRun.LEFT_SOFT);
    }

    /** Bob asks the server for a profile photo in full (IG id M) and joins the binary 1 parts it sends. */
    private static byte[] bobFetchesPhoto(final long id) throws Exception {
        bob.send("IG", String.valueOf(id), "M");
        // A one-element array lets the anonymous Callable hand its last result back to this
        // method.
        final ByteArrayOutputStream[] photo = new ByteArrayOutputStream[1];
        AppRun.waitFor("photo " + id, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each poll rebuilds the photo from every frame bob holds. parts starts at -1, so
                // with no matching frame the check below stays false.
                int parts = -1;
                int seen = 0;
                for (byte[] frame : bob.frames()) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
                    // The frame must start with the short 1, this photo's id, then the byte 1; any
                    // other frame is skipped.
                    if (in.readShort() != 1 || in.readLong() != id || in.readByte() != 1) {
                        continue;
                    }
                    parts = in.readShort();
                    // A part is appended only when its index equals the count taken so far, so
                    // parts are joined in the order they appear in bob's frames.
                    if (in.readShort() == seen) {
                        in.readInt();
                        // The header is 19 bytes (short 2 + long 8 + byte 1 + short 2 + short 2 +
                        // int 4), so only the payload after it is kept.
                        out.write(frame, 19, frame.length - 19);
                        seen++;
                    }
                }
                photo[0] = out;
                // Done once at least one part was joined and the count equals the total the frames
                // announce; for example 3 of 3 is done, 2 of 3 polls again.
                return seen > 0 && seen == parts;
            }
        });
        return photo[0].toByteArray();
    }

    private static String subtext(int index) throws Exception {
        // Reads the private subtext field of the IconLabelItem at the given screen index and
        // returns its plain text.
        java.lang.reflect.Field f = IconLabelItem.class.getDeclaredField("subtext");
        f.setAccessible(true);
        return ((TextLine) f.get(AppRun.screen().getItem(index))).getPlainText();
    }

    /**
     * Joins the current screen's command labels with commas, for example "View,Change,Remove", so
     * one assertEquals checks both the set and the order.
     */
    private static String commands() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < AppRun.screen().getCommands().size(); i++) {
            sb.append(i > 0 ? "," : "").append(AppRun.screen().getCommands().getItem(i).getLabel());
        }
        return sb.toString();
    }

    /** Sends the new profile photo and checks the server's PIUT to alice and bob, and the bytes bob gets. */
    private static byte[] newProfilePhotoReachesBob(int log, int seen) throws Exception {
        String mine = serverAfter(log, "> PIUT|alice@chatly.example|");
        final long id = Long.parseLong(mine.split("\\|")[2]);
        // Only bob's lines after the first seen are searched, so an older PIUT cannot satisfy the
        // wait.
        assertTrue(bob.waitFor("PIUT|", seen).startsWith("PIUT|alice@chatly.example|" + id + "|"));
        // Waits until the app itself stores the new id, so the album form checked next reflects
        // the finished change.
        AppRun.waitFor("the app to take the new photo id", new Callable<Boolean>() {
            public Boolean call() {
                return DeviceInfo.getProfileImageId() == id;
            }
        });
        AppRun.waitScreen(PhotoAlbumForm.class);
        return bobFetchesPhoto(id);
    }

    @Test
    public void profilePhotoFromTheCamera() throws Exception {
        openPhotos();
        int log = AppRun.serverLog().length();
        int seen = bob.lines().size();
        AppRun.menu("Change");
        // The source dialog's title tells the profile change apart from the album change, which
        // shows "Update Album Photo".
        assertTrue(AppRun.text(), AppRun.text().contains("title=Update Profile Photo"));
        fromCamera();
        java.awt.image.BufferedImage got = javax.imageio.ImageIO.read(new ByteArrayInputStream(newProfilePhotoReachesBob(log, seen)));
        assertEquals(160, got.getWidth());
        assertEquals(120, got.getHeight());
    }

    @Test
    public void profilePhotoFromAFile() throws Exception {
        openPhotos();
        int log = AppRun.serverLog().length();
        int seen = bob.lines().size();
        AppRun.menu("Change");
        fromFile();
        // A photo taken from a file must reach bob byte for byte identical to the PNG written by
        // openPhotos.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), newProfilePhotoReachesBob(log, seen));
    }

    /** Waits for a server log line containing the text after the first `from` characters of the log. */
    private static String serverAfter(final int from, final String text) throws Exception {
        AppRun.waitFor("the server line " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Searching from the recorded offset ignores matches logged before the step under
                // test.
                return AppRun.serverLog().indexOf(text, from) >= 0;
            }
        });
        String log = AppRun.serverLog();
        int at = log.indexOf(text, from);
        // Returns from the match to the end of its line; the matched line must already end in a
        // newline for the substring to succeed.
        return log.substring(at, log.indexOf('\n', at));
    }

    private static void albumItemShows(final String subtext) throws Exception {
        AppRun.waitFor("the album item to show " + subtext, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The screen type is checked first, because subtext(2) reads item 2 of whatever
                // screen is shown.
                return AppRun.screen() instanceof PhotoAlbumForm && subtext.equals(subtext(2));
            }
        });
    }

    @Test
    public void albumPhotoAddViewChangeRemove() throws Exception {
        openPhotos();
        AppRun.key(AppRun.DOWN);
        AppRun.key(AppRun.DOWN); // the second album photo (index 1)
        // An empty album slot offers only "Add", which the left soft key then triggers.
        assertEquals("Set this album photo", subtext(2));
        assertEquals("Add", commands());
        int log = AppRun.serverLog().length();
        int seen = bob.lines().size();
        AppRun.key(AppRun.LEFT_SOFT);
        assertTrue(AppRun.text(), AppRun.text().contains("title=Update Album Photo"));
        fromCamera();
        String key = serverAfter(log, "> PAIUT|alice@chatly.example|1|").split("\\|")[3];
        assertTrue(bob.waitFor("PAIUT|", seen).startsWith("PAIUT|alice@chatly.example|1|" + key + "|"));
        albumItemShows("Change this album photo");
        // After the upload the focus stays on the same album item.
        assertEquals(2, AppRun.screen().getFocusedIndex());
        assertEquals("View,Change,Remove", commands());

        AppRun.menu("View");
        PhotoViewer viewer = AppRun.waitScreen(PhotoViewer.class);
        assertEquals("3 of 6", viewer.getTitle());
        // Opening the viewer makes the app request the photo by its key with IG2.
        serverAfter(log, "< IG2||" + key + "|");
        AppRun.key(AppRun.RIGHT_SOFT);
        AppRun.waitScreen(PhotoAlbumForm.class);

        // New baselines, so the checks after "Change" cannot match the lines from the first
        // upload.
        log = AppRun.serverLog().length();
        seen = bob.lines().size();
        AppRun.menu("Change");
        fromFile();
        String changed = serverAfter(log, "> PAIUT|alice@chatly.example|1|").split("\\|")[3];
        // Replacing the photo must produce a different key from the first upload.
        assertTrue(changed, !changed.equals(key));
        assertTrue(bob.waitFor("PAIUT|", seen).startsWith("PAIUT|alice@chatly.example|1|" + changed + "|"));

        albumItemShows("Change this album photo");
        AppRun.menu("Remove");
        // The app's PAID request for album index 1 and then the server's PAIDR answer must both
        // appear.
        serverAfter(log, "< PAID||1");
        serverAfter(log, "> PAIDR|0|1|0");
        albumItemShows("Set this album photo");
        assertEquals("Add", commands());
        seen = bob.lines().size();
        bob.send("PAIG", "", "alice");
        // bob asks the server for alice's album and must get exactly this answer.
        assertEquals("PAIGR|0|0|alice|5", bob.waitFor("PAIGR|", seen));
    }
}
