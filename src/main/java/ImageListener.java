/**
 * Receives ThumbnailCache's download callbacks, by numeric id or by string key, and answers two
 * flags that decide whether loaded thumbnails are stored.
 */
public interface ImageListener {
    void onProgress(long id, short sequence, short total);

    void onLoaded(long id, char type, PixelImage image);

    void onDataHeader(String key, int arg1, int arg2, int arg3, int arg4, int arg5,
            int arg6);

    void onDataBlock(String key, int offset);

    void onDataLoaded(String key, PixelImage image);

    boolean isCacheEnabled();

    boolean isCachePersistent();
}
