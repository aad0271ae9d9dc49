/*
 * Abstract base that each device port extends to supply app properties, resources, URL requests,
 * lifecycle hooks, media and messaging helpers, and form display. Only getSnapshotEncoding is
 * concrete; it is final and delegates to SnapshotEncodings, so subclasses cannot change it.
 */
import java.io.InputStream;

public abstract class Platform {
    public final String getSnapshotEncoding() {
        return SnapshotEncodings.preferredEncoding();
    }

    public abstract String getAppProperty(String key);

    public abstract void vibrate2(int level);

    public abstract boolean platformRequest(String url);

    public abstract InputStream getResourceAsStream(String name);

    public abstract void prepareExit();

    public abstract void onIdle();

    public abstract void exitApp();

    public abstract StringPairScorer getSmsSender();

    public abstract Attachable getCamera();

    public abstract MediaSink getSoundPlayer();

    public abstract PlayerController getVoiceRecorder();

    public abstract MediaInfo2 getContacts();

    public abstract ProfileEventListener getFileTransfer();

    public abstract boolean capturesDirectly();

    public abstract void showForm(ValueCallback callback, ListScreen2 screen);
}
