/*
 * A once-a-second tick for a VoiceRecorder that reports the elapsed seconds and stops the
 * recording with reason 2 at the limit.
 */
import java.util.TimerTask;

class RecordTimerTask extends TimerTask {

    private final VoiceRecorder recorder;

    RecordTimerTask(VoiceRecorder recorder1) {
        recorder = recorder1;
    }

    public void run() {
        VoiceRecorder.incrementElapsedSeconds(recorder);
        VoiceRecorder.getListener(recorder).playerUpdate(null, "im.2go.rec.sec",
                new Integer(VoiceRecorder.getElapsedSeconds(recorder)));
        // The first tick runs at once, so with a 30-second limit the stop comes on tick 30, about
        // 29 seconds after recording starts.
        if (VoiceRecorder.getElapsedSeconds(recorder) >= VoiceRecorder.getMaxSeconds(recorder)) {
            cancel();
            recorder.stopRecording(2);
            return;
        }
    }
}
