import java.io.InputStream;

/**
 * Host abstraction. Subclasses supply lifecycle hooks, resources and platform services.
 */
public abstract class Platform {
    public final String getVersion() {
        // Returns the preferred encoding name, not an application version.
        return SnapshotEncodings.preferredEncoding();
    }

    public abstract String getAppProperty(String key);

    public abstract void setBacklight(int level);

    public abstract boolean platformRequest(String url);

    public abstract InputStream getResourceAsStream(String name);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onExit();

    public abstract StringPairScorer getImageCache();

    public abstract Attachable getSoundPlayer();

    public abstract MediaSink getNetwork();

    public abstract PlayerController getStorage();

    public abstract MediaInfo2 getTimer();

    public abstract ProfileEventListener getMusic();

    public abstract boolean isStarted();

    public abstract void showForm(ValueCallback callback, ListScreen2 screen);
}
