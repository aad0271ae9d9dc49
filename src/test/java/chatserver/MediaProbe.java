package chatserver;

/** Test probe: reads the stand-in server's stored uploads (voice notes, album photos). */
public final class MediaProbe {

    private MediaProbe() {
    }

    /** The stored bytes of an upload, or null. */
    public static byte[] file(String key) {
        synchronized (ChatServer.LOCK) {
            // Read under the lock because the handlers change the stored files under it.
            return Media.files.get(key);
        }
    }

    /** Length in milliseconds of a stored AMR voice note (0 when not AMR). */
    public static long voiceDuration(String key) {
        synchronized (ChatServer.LOCK) {
            return Media.voiceDuration(key);
        }
    }
}
