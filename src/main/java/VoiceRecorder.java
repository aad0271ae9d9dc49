/*
 * Records AMR audio from the capture device into a byte buffer and reports the outcome to a
 * PlayerListener. startRecording sets up a player and a RecordControl, and the player's
 * RECORD_STARTED event starts a one-second RecordTimerTask. stopRecording stores a reason and
 * stops recording. The RECORD_STOPPED event then commits the data, closes the player and passes
 * the bytes or a cancel notice to the listener according to that reason.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public class VoiceRecorder implements PlayerController, PlayerListener {

    private Player player;
    private RecordControl recordControl;
    private boolean recording;
    private Timer timer = new Timer();
    private int elapsedSeconds;
    private int maxSeconds;
    private PlayerListener listener;
    private ByteArrayOutputStream buffer;
    private int stopReason;

    public synchronized void startRecording(PlayerListener l, int secondsLimit) {
        // A second start while recording is ignored and keeps the first listener and limit.
        if (recording) {
            return;
        }

        buffer = new ByteArrayOutputStream();
        this.listener = l;
        maxSeconds = secondsLimit;
        elapsedSeconds = 0;
        stopReason = -1;

        AppServices.releaseMedia();
        try {
            player = Manager.createPlayer("capture://audio?encoding=audio/amr");
            if (player == null) {
                l.playerUpdate(null, "error", "Unable to get player");
                return;

            }
            player.realize();

            // wait until the player is realized
            while (player.getState() != Player.REALIZED) {
                // Polls every 100 ms until the player reaches REALIZED, and only then prefetches.
                StringUtil.sleep(100);
            }

            player.prefetch();

            player.addPlayerListener(this);
            // A cancelled java.util.Timer cannot schedule again, so the old one is cancelled here
            // and RECORD_STARTED creates a fresh one.
            timer.cancel();
            player.start();

            recordControl = (RecordControl) player.getControl(
                    "RecordControl");
            recordControl.setRecordStream(buffer);
            recordControl.startRecord();
            // Set only after recording has begun; on any failure it stays false, and stopRecording
            // then does nothing.
            recording = true;
        } catch (Exception e) {
          // The literal matches PlayerListener.ERROR, so failures reach the caller's listener as
          // an ERROR event with null data.
          playerUpdate(null, "error", null);
        }
    }

    /**
     * Stops recording and stores the reason: 0 complete, 1 cancel, 2 time
     * limit. Only reason 0 reaches the listener from a caller; deallocate uses 1 and the timer
     * uses 2.
     */
    public synchronized void stopRecording(int reason) {
        if (!recording) {
            return;
        }

        stopReason = reason;
        // The listener hears about the stop only later, when the RECORD_STOPPED event arrives.
        recordControl.stopRecord();
    }

    public void deallocate() {
        stopRecording(1);
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        if (event.equals(PlayerListener.RECORD_STARTED)) {
            RecordTimerTask rstt = new RecordTimerTask(this);
            timer = new Timer();
            timer.scheduleAtFixedRate(rstt, 0, 1000L);

        } else if (PlayerListener.RECORD_STOPPED.equals(event)) {
            timer.cancel();
            try {
                recordControl.commit();
            } catch (IOException ioe) {
                Logger.logError("error ending recording: ", ioe);
            } finally {
                AudioPlayer.closePlayer(player);
            }
            // If stopReason is still -1 because stopRecording was never called, no result goes to
            // the listener.
            recording = false;
            switch (stopReason) {
                case 0:
                    listener.playerUpdate(null, "im.2go.rec.com",
                            new Object[]{buffer.toByteArray(), new Integer(
                        this.elapsedSeconds)});
                    buffer = null;
                    break;
                case 1:
                    listener.playerUpdate(null, "im.2go.rec.can", null);
                    buffer = null;
                    break;
                case 2:
                    listener.playerUpdate(null, "im.2go.rec.lim", new Object[]{buffer.toByteArray(),
                                new Integer(
                        this.elapsedSeconds)});
                    buffer = null;
                    break;
            }
        } else if (event == PlayerListener.ERROR
                || PlayerListener.RECORD_ERROR.equals(event)) {
            listener.playerUpdate(null, PlayerListener.ERROR, eventData);
        }
    }

    static int incrementElapsedSeconds(VoiceRecorder recorder) {
        // Returns the count before the increment; RecordTimerTask ignores the return value.
        return recorder.elapsedSeconds++;
    }

    static int getElapsedSeconds(VoiceRecorder recorder) {
        return recorder.elapsedSeconds;
    }

    static PlayerListener getListener(VoiceRecorder recorder) {
        return recorder.listener;
    }

    static int getMaxSeconds(VoiceRecorder recorder) {
        return recorder.maxSeconds;
    }
}
