import javax.microedition.media.PlayerListener;

/**
 * Listener and volume control for a media player.
 */
public interface PlayerController
{
    void addListener(PlayerListener listener, int i);

    void setVolume(int i);

    void deallocate();
}
