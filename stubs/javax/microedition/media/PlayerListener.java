/*
 * Stand-in for the JSR-135 PlayerListener: MicroEmulator's MIDP subset lacks the recording events the
 * voice recorder listens for, so this full list comes first on the class path.
 */
package javax.microedition.media;

/**
 * Unlike JSR-135, this has no BUFFERING_STARTED, BUFFERING_STOPPED, SIZE_CHANGED or
 * STOPPED_AT_TIME events.
 */
public interface PlayerListener {

    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String DURATION_UPDATED = "durationUpdated";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String DEVICE_AVAILABLE = "deviceAvailable";
    String VOLUME_CHANGED = "volumeChanged";
    String ERROR = "error";
    String CLOSED = "closed";
    String RECORD_STARTED = "recordStarted";
    String RECORD_STOPPED = "recordStopped";
    String RECORD_ERROR = "recordError";

    void playerUpdate(Player player, String event, Object eventData);
}
