import javax.microedition.media.PlayerListener;

/**
 * Receives tagged data and state changes from a media player.
 */
public interface MediaSink {
    void onData(int tag, byte[] data);
    void onState(int state);
    void start(byte[] config, PlayerListener listener);
    void stop();
    void close2();
}
