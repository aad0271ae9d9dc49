/*
 * Has bob upload a short AMR file to the server, then send alice a voice-note message that refers
 * to the uploaded file by the fields of the server's upload reply. alice opens the chat and fires
 * on the note once to download it and once to play it. The test times playback by polling the
 * note's playState field through reflection: 1 while playing, 0 once stopped. Last, the server
 * must receive the read report for bob's message 77.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 35: a friend's voice note arrives (M2V) while the user is on Chats, which tries the alert sound first; in
 * the chat it is a "Voice note" row; fire on it downloads it (VD), fire again
 * plays it through the AMR player stand-in, which ends after the note's length and leaves the row stopped;
 * the note is then reported read (M2RE).
 */
public class ChatPlayVoiceTest {

    @Test
    public void receivedVoiceNoteIsDownloadedAndPlayedToItsEnd() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321", "--friends", "alice-bob");
        Peer bob = new Peer("bob", "5678");
        AppRun.login("0821234567", "1234");

        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        // The file is the AMR header followed by the frames, and the whole of it is sent
        // base64-encoded in one FUP line.
        amr.write("#!AMR\n".getBytes("US-ASCII"));
        for (int i = 0; i < 100; i++) { // 100 frames of 20 ms: 2 s
            amr.write(0x7C);
        }
        String data = Base64.getEncoder().encodeToString(amr.toByteArray());
        // Upload id 9 ties the FUB, FUP and FUE lines together, and the declared size is the
        // file's length in bytes; the data goes out only after FUBR for 9 arrives.
        bob.send("FUB", "9", "1", String.valueOf(amr.size()), "", "1");
        bob.waitFor("FUBR|9|0");
        bob.send("FUP", "9", "0", data);
        bob.send("FUE", "9");
        String done = bob.waitFor("FUER|9|0|");
        // Fields 3 and 4 of the FUER reply are copied into the voice-note message, and field 3 is
        // what the later VD and VDER lines name.
        bob.send("M2V", "0", "alice", "77", Peer.field(done, 3), Peer.field(done, 4), String.valueOf(amr.size()));
        final ChatView chat = AppRun.openChat("bob");

        AppRun.waitFor("the voice-note row", new Callable<Boolean>() {
            public Boolean call() {
                return note(chat) != null && "Voice note".equals(note(chat).getText());
            }
        });
        // Moves up to the note's progress bar, which is the item fire acts on, giving up after 20
        // presses.
        for (int i = 0; i < 20 && chat.getCurrentItem() != note(chat).getProgressBar(); i++) {
            AppRun.key(AppRun.UP);
        }
        AppRun.key(AppRun.FIRE);
        AppRun.waitServer("< VD|bob|" + Peer.field(done, 3));
        AppRun.waitServer("< VDER|" + Peer.field(done, 3));
        AppRun.waitFor("the downloaded note", new Callable<Boolean>() {
            public Boolean call() {
                return "Voice note".equals(note(chat).getText());
            }
        });
        AppRun.key(AppRun.FIRE);
        final long[] started = new long[1];
        AppRun.waitFor("playback", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The time is taken on each poll until playState reads 1, so it marks when
                // playback was first seen, within one 100 ms poll.
                started[0] = System.currentTimeMillis();
                return playState(note(chat)) == 1;
            }
        });
        AppRun.waitFor("the end of the note", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return playState(note(chat)) == 0;
            }
        });
        long played = System.currentTimeMillis() - started[0];
        // The note lasts 2 s, and the bounds allow for polling and key delays: for example, 2100
        // ms passes.
        assertTrue("played " + played + " ms", played >= 1500 && played < 5000);
        // No dialog may be left over the chat when playback ends.
        assertTrue(AppRun.text(), AppRun.dialog() == null);
        AppRun.waitServer("< M2RE|0|bob|77");
    }

    /**
     * Returns the first progress item whose source is a VoiceNote, or null before the row exists,
     * which is why the wait at 735 checks for null first.
     */
    private static VoiceNote note(ChatView chat) {
        for (int i = 0; i < chat.size(); i++) {
            if (chat.getItem(i) instanceof ProgressItem && ((ProgressItem) chat.getItem(i)).getSource() instanceof VoiceNote) {
                return (VoiceNote) ((ProgressItem) chat.getItem(i)).getSource();
            }
        }
        return null;
    }

    /**
     * The field is read through getDeclaredField with setAccessible, since the test has no other
     * way to get the play state.
     */
    private static int playState(VoiceNote note) throws Exception {
        java.lang.reflect.Field f = VoiceNote.class.getDeclaredField("playState");
        f.setAccessible(true);
        return f.getInt(note);
    }
}
