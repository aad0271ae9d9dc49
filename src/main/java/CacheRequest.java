/**
 * Holds one queued image request: a key pair, a size code and the listener to notify.
 * ThumbnailCache passes size 1 for thumbnails and 0 for full images, and reads the fields back
 * through the static accessors.
 */
class CacheRequest {
    private final StringPair image;
    private final int size;
    private final ImageListener listener;

    public CacheRequest(StringPair image, int size, ImageListener listener) {
        this.image = image;
        this.size = size;
        this.listener = listener;
    }

    static StringPair getImage(CacheRequest cacheRequest) {
        return cacheRequest.image;
    }

    static ImageListener getListener(CacheRequest cacheRequest) {
        return cacheRequest.listener;
    }

    static int getSize(CacheRequest cacheRequest) {
        return cacheRequest.size;
    }
}
