/**
 * Listener for a picture save started by AppServices.savePicture. Only onError acts, by showing a
 * timed message, and the data and completion callbacks do nothing.
 */
final class PictureSaveListener implements TransferListener {
    public void onError(String path, String disposition) {
        ListScreen2.showTimedMessage("Chatly", "The image was saved to your picture library.", -1);
    }

    public void onData(String path, String disposition, byte[] data) {
        // ignore
    }

    public void onComplete(String path, String disposition) {
        // ignore
    }
}
