/*
 * Writes a text file of 300 lines under the app's file root, starts the server and a peer client
 * for bob, then drives alice's app through the chat menu and the file browser to share the file.
 * The test reads bob's offer to learn the share id and the chunk count, accepts it, joins the
 * Base64 payload of each numbered FLP chunk and compares the decoded bytes with the file it wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/**
 * Job 33: "Share File" -> the file browser's folder ("Open") -> a text file ("Select") sends it (SUSF + chunks);
 * the friend is offered the file under its name, accepts it and receives its bytes.
 */
public class ChatShareFileTest {

    @Test
    public void fileFromTheBrowserReachesTheFriend() throws Exception {
        File dir = new File(AppRun.fileRoot(), "docs");
        dir.mkdirs();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append("line ").append(i).append(" of the notes\n");
        }
        // The file is written before the app starts, so it is already there when the browser lists
        // the docs folder.
        Files.write(new File(dir, "notes.txt").toPath(), text.toString().getBytes("UTF-8"));
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        AppRun.openChat("bob");
        AppRun.menu("Share File");
        AppRun.waitScreen(FileBrowserScreen.class);
        AppRun.select("docs");
        AppRun.select("notes.txt");
        AppRun.waitScreen(ChatView.class);
        AppRun.waitServer("< SUSF|");
        String offer = bob.waitFor("SUE|");
        // Field 1 of the offer is the share id and field 4 the chunk count; both are used below.
        assertTrue(offer, offer.matches("SUE\\|\\d+\\|F\\|alice\\|\\d+\\|notes.txt"));
        String id = Peer.field(offer, 1);
        bob.send("SUA", id);
        StringBuilder data = new StringBuilder();
        // Chunks are awaited one index at a time, in order. Field 4 of each FLP line holds that
        // chunk's Base64 text.
        for (int i = 0; i < Integer.parseInt(Peer.field(offer, 4)); i++) {
            data.append(Peer.field(bob.waitFor("FLP|" + id + "|" + i + "|"), 4));
        }
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks
        // inside the joined chunks.
        assertEquals(text.toString(), new String(Base64.getMimeDecoder().decode(data.toString()), "UTF-8"));
        AppRun.waitText("Sending complete");
    }
}
