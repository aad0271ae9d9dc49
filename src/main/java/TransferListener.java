/**
 * Receives the data, error and completion events of one media transfer, keyed by media id.
 */
public interface TransferListener {
    public void onData(String mediaId, String header, byte[] data);
    public void onError(String mediaId, String error);
    public void onComplete(String mediaId, String header);
}
