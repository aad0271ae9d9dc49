import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 34: "Share Voice" opens the recorder (stand-in capture player); its "Cancel" soft key ends a recording with
 * nothing sent, its "Send" soft key stops and sends: the AMR note is
 * uploaded in chunks (FUB/FUP/FUE), announced with M2V and passed on to the friend with its length; the chat
 * shows the voice-note row.
 */
public class ChatVoiceNoteTest {

    @Test
    public void recordedVoiceNoteReachesTheFriend() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        final ChatView chat = AppRun.openChat("bob");
        AppRun.menu("Share Voice");
        // The recorder counts as open while the back label reads "Cancel".
        waitRecorder(chat, true);
        // Records for 1.5 s before the cancel.
        Thread.sleep(1500);
        AppRun.key(AppRun.RIGHT_SOFT); // "Cancel"
        waitRecorder(chat, false);
        AppRun.menu("Share Voice");
        waitRecorder(chat, true);
        // 2.5 s of recording is meant to land inside the 1500 to 6000 ms length check below.
        Thread.sleep(2500);
        AppRun.key(AppRun.LEFT_SOFT); // "Send"
        String upload = AppRun.waitServer("> FUER|");
        String key = Peer.field(upload.substring(upload.indexOf("FUER")), 3);
        String voice = AppRun.waitServer("< M2V|0|bob|");
        assertTrue(voice, voice.indexOf("|" + key + "|") > 0);
        byte[] amr = chatserver.MediaProbe.file(key);
        // An AMR file starts with the six-byte header "#!AMR\n".
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        long ms = chatserver.MediaProbe.voiceDuration(key);
        assertTrue("length " + ms, ms >= 1500 && ms <= 6000);
        String log = AppRun.serverLog();
        // FUB may appear once at most, so the cancelled recording started no upload.
        assertEquals(log, log.indexOf("< FUB|"), log.lastIndexOf("< FUB|"));
        String got = bob.waitFor("M2V|0|alice|");
        // The friend gets the same key, and the note's length as the last field.
        assertTrue(got, got.indexOf("|" + key + "|") > 0 && got.endsWith("|" + ms));
        AppRun.waitFor("the voice-note row", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < chat.size(); i++) {
                    if (chat.getItem(i) instanceof ProgressItem
                            && ((ProgressItem) chat.getItem(i)).getSource() instanceof BinaryMessage) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void waitRecorder(final ChatView chat, final boolean open) throws Exception {
        AppRun.waitFor("the recorder " + (open ? "open" : "closed"), new Callable<Boolean>() {
            public Boolean call() {
                // The result is true when the back-label state matches the requested open or
                // closed state.
                return "Cancel".equals(chat.getBackLabel()) == open;
            }
        });
    }
}
