import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 34, the limit: a voice note is recorded for at most 60 s; the recorder stops by itself, the panel says
 * "Ready to send", and its "Send" soft key sends the 60-second note (uploaded and passed on to the friend).
 */
public class ChatVoiceLimitTest {

    @Test
    public void recordingStopsAtSixtySecondsAndIsSentWithSend() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");
        final ChatView chat = AppRun.openChat("bob");
        AppRun.menu("Share Voice");
        final long start = System.currentTimeMillis();
        // The recorder is left to run until the panel reports the limit itself.
        AppRun.waitFor("the limit", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Ready to send".equals(statusText(chat));
            }
        }, 75000);
        long took = System.currentTimeMillis() - start;
        // A stop before 58 s fails. The 2 s slack covers the delay between the menu and the
        // recorder starting.
        assertTrue("stopped after " + took + " ms", took >= 58000);
        AppRun.key(AppRun.LEFT_SOFT); // "Send"
        String upload = AppRun.waitServer("> FUER|");
        // The media key is field 3, counted from the FUER token.
        String key = Peer.field(upload.substring(upload.indexOf("FUER")), 3);
        AppRun.waitServer("< M2V|0|bob|");
        long ms = chatserver.MediaProbe.voiceDuration(key);
        // The stored note must last 58 to 61 s.
        assertTrue("length " + ms, ms >= 58000 && ms <= 61000);
        bob.waitFor("M2V|0|alice|");
    }

    private static String statusText(ChatView chat) throws Exception {
        // statusText is private in AbstractChatScreen, so it is read by reflection.
        java.lang.reflect.Field f = AbstractChatScreen.class.getDeclaredField("statusText");
        f.setAccessible(true);
        return (String) f.get(chat);
    }
}
