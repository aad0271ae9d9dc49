/**
 * Holds one cached image: its lookup key, its raw bytes and the image decoded from those bytes
 * when the entry is built. Static accessors read each field, and setData replaces the bytes and
 * returns them.
 */
final class CacheEntry {
    private PixelImage image;
    private String key;
    private byte[] data;

    public CacheEntry(byte[] data, String key) {
        this.data = data;
        this.key = key;
        this.image = AppServices.decodeImage(data);
    }

    static PixelImage getImage(CacheEntry cacheEntry) {
        return cacheEntry.image;
    }

    static String getKey(CacheEntry cacheEntry) {
        return cacheEntry.key;
    }

    static byte[] getData(CacheEntry cacheEntry) {
        return cacheEntry.data;
    }

    static byte[] setData(CacheEntry cacheEntry, byte[] data) {
        cacheEntry.data = data;
        return data;
    }
}
