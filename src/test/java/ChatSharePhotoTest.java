import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/**
 * Job 32: a photo to a friend, once from the camera stand-in ("Share Photo", fire takes the picture, the
 * preview's "Use" sends it) and once from a file ("Share File" -> folder -> picture -> preview "Use"); the
 * friend accepts each share and receives the picture's bytes.
 */
public class ChatSharePhotoTest {

    @Test
    public void photoFromCameraAndFromFileReachTheFriend() throws Exception {
        // No video.snapshot.encodings, as MicroEmulator sets none: the camera takes its default encoding.
        File dir = new File(AppRun.fileRoot(), "photos");
        dir.mkdirs();
        File pic = new File(dir, "pic.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
            "jpg", pic);
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.openChat("bob");

        AppRun.menu("Share Photo");
        // The pause lets the camera screen open, so FIRE takes the picture rather than reaching
        // the previous screen.
        Thread.sleep(500);
        AppRun.key(AppRun.FIRE);
        AppRun.waitScreen(PreviewScreen.class);
        assertEquals("Use", AppRun.screen().getLeftLabel());
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitScreen(ChatView.class);
        String offer = bob.waitFor("SUE|");
        assertTrue(offer, offer.matches("SUE\\|\\d+\\|I\\|alice\\|\\d+"));
        byte[] photo = accept(bob, Peer.field(offer, 1), Integer.parseInt(Peer.field(offer, 4)));
        assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(photo)) != null);
        // JPEG data begins with the marker bytes 0xFF 0xD8, so the picture was sent as JPEG.
        assertEquals(0xFF, photo[0] & 0xFF);
        assertEquals(0xD8, photo[1] & 0xFF);
        AppRun.waitText("Sending complete");

        AppRun.menu("Share File");
        AppRun.waitScreen(FileBrowserScreen.class);
        AppRun.select("photos");
        AppRun.select("pic.jpg");
        AppRun.waitScreen(PreviewScreen.class);
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitScreen(ChatView.class);
        // This is the second share of the run, so its id is 2. A picture from the browser goes as
        // a file (kind F) under its name.
        String fileOffer = AppRun.waitServer("SUE|2|F|alice|");
        assertTrue(fileOffer, fileOffer.endsWith("|pic.jpg"));
        fileOffer = bob.waitFor("SUE|2|");
        // The received bytes must equal the file on disk, so the preview's "Use" sends the file
        // unchanged.
        assertArrayEquals(Files.readAllBytes(pic.toPath()),
            accept(bob, "2", Integer.parseInt(Peer.field(fileOffer, 4))));
    }

    /** The friend accepts the share (SUA) and joins the Base64 chunks the server passes on (FLP). */
    private static byte[] accept(Peer bob, String id, int chunks) throws Exception {
        bob.send("SUA", id);
        StringBuilder data = new StringBuilder();
        // Chunks are awaited in their index order.
        for (int i = 0; i < chunks; i++) {
            data.append(Peer.field(bob.waitFor("FLP|" + id + "|" + i + "|"), 4));
        }
        // The MIME decoder skips line breaks between or inside chunks.
        return Base64.getMimeDecoder().decode(data.toString());
    }
}
