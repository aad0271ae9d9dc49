import javax.microedition.media.PlayerListener;

/**
 * Stores and plays the alert clips, and plays a voice note.
 */
public interface MediaSink {
    void setAlertClip(int tag, byte[] data);
    void playAlertClip(int state);
    void start(byte[] config, PlayerListener listener);
    void stop();
    void close2();
}
