import javax.microedition.media.PlayerListener;

/**
 * Starts and stops a voice-note recording.
 */
public interface PlayerController
{
    void startRecording(PlayerListener listener, int i);

    void stopRecording(int i);

    void deallocate();
}
