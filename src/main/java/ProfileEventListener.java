/**
 * Callbacks carrying profile events, status text and image data for a file browser screen or a
 * transfer, plus a boolean query by name.
 */
public interface ProfileEventListener {
    boolean hasEntry(String name);

    void onEvent(FileBrowserScreen screen, String name, String text);

    void onImageReceived(TransferListener transfer, boolean flag, String name, String text,
            byte[] data);

    void onStatus(FileBrowserScreen screen, String text);

    void onImageChunk(FileBrowserScreen screen, String name, String text, byte[] data);
}
