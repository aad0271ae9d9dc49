/*
 * Caches emoticon images in two levels: a BoundedOrderedMap of ten CacheEntry objects in memory
 * and a PersistentCache record store named "dlemoticons". getImage checks memory, then the store,
 * and copies a store hit into memory. requestImage queues image callbacks per key and asks the
 * server for the emoticon; onImageLoaded builds the entry, caches and persists it, then delivers
 * the image to every queued callback and drops the queue. One shared instance is created on the
 * first getInstance call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class EmoticonCache implements ResultCallback {
    /**
     * Capacity 10; this object is passed as the map's ResultCallback, and its onResult does
     * nothing.
     */
    private final BoundedOrderedMap memoryCache = new BoundedOrderedMap(10, this);
    private static EmoticonCache instance;
    /**
     * Maps a key to the ListenerList of callbacks waiting for that image; requestImage adds
     * entries and onImageLoaded removes them.
     */
    private Hashtable pendingListeners;
    private PersistentCache recordStore = PersistentCache.getInstance("dlemoticons", 10, false, true);

    private EmoticonCache() {
        this.pendingListeners = new Hashtable();
    }

    public static EmoticonCache getInstance() {
        if (instance == null) {
            instance = new EmoticonCache();
        }
        return instance;
    }

    public PixelImage getImage(String key) {
        CacheEntry entry = (CacheEntry) this.memoryCache.get(key);
        if (entry != null) {
            // A memory hit is touched in the map before its image is returned.
            this.memoryCache.touch(entry);
            return CacheEntry.getImage(entry);
        }
        // On a memory miss the store is read; a hit is added to memory so the next call finds it
        // there.
        entry = loadFromStore(key, this.recordStore);
        if (entry != null) {
            this.memoryCache.add(key, entry);
            return CacheEntry.getImage(entry);
        }
        return null;
    }

    public void requestImage(String key, ImageCallback listener) {
        // While the connection is inactive nothing is queued or requested, so the listener gets no
        // callback for this call.
        if (ServerConnection.getInstance().isActive()) {
            ListenerList v;
            key.trim();
            if (this.pendingListeners.containsKey(key)) {
                v = (ListenerList) this.pendingListeners.get(key);
                // A listener is queued at most once per key, however often it asks.
                if (v != null && !v.containsListener(listener)) {
                    v.addListener(listener);
                }
            } else {
                v = new ListenerList(listener);
                this.pendingListeners.put(key, v);
            }
            // Only the first two dot-separated parts of the key go to the server, along with the
            // banner height.
            String[] parts = StringUtil.split(key, '.');
            ServerConnection.getInstance().requestEmoticon(parts[0], parts[1], ThemeManager.getBannerHeight());
        }
    }

    public void onImageLoaded(int cacheId, int itemId, byte[] data) {
        // Rebuilds the key with a trailing dot, so ids 0 and 12 give "0.12."; listeners are found
        // only if they were queued under that exact form.
        String key = new StringBuffer().append(String.valueOf(cacheId)).append(".").append(String.valueOf(itemId)).append(".").toString();
        CacheEntry entry = new CacheEntry(data, key);
        this.memoryCache.add(key, entry);
        // Must follow the memory add: saveToStore writes only an entry it finds in memory under
        // the same key.
        saveToStore(entry, this.recordStore);
        ListenerList listeners = (ListenerList) this.pendingListeners.get(key);
        if (listeners != null) {
            listeners.deliver(entry);
        }
        // The queue for the key is removed whether or not any listeners were waiting.
        this.pendingListeners.remove(key);
        listeners = null;
    }

    /**
     * Each value must be a PhotoItem; its key is removed from both memory and the store.
     */
    public void removeEntries(Hashtable entries) {
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            PhotoItem item = (PhotoItem) e.nextElement();
            this.memoryCache.removeKey(item.getKey());
            this.recordStore.delete(item.getKey());
        }
    }

    public void clearAll() {
        this.memoryCache.clear();
        this.recordStore.reset();
    }

    public void onResult(BoundedOrderedMap map, Object key) {
    }

    // Persists the cached entry's bytes length-prefixed, then drops the in-memory raw data.
    public void saveToStore(CacheEntry entry, PersistentCache store) {
        CacheEntry cached;
        String key = CacheEntry.getKey(entry);
        // Writes nothing when the store already holds the key or memory no longer holds it.
        if (!store.contains(key) && (cached = (CacheEntry) this.memoryCache.get(key)) != null) {
            ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(imageBytes);
            try {
                // Record layout is a four-byte big-endian length followed by the bytes, which
                // loadFromStore reads back in that order.
                out.writeInt(CacheEntry.getData(cached).length);
                out.write(CacheEntry.getData(cached));
                // Afterwards only the decoded image stays in memory, and getData on this entry
                // returns null.
                CacheEntry.setData(cached, null);
                store.setBytes(key, imageBytes.toByteArray());
            } catch (IOException ex) {
            }
        }
    }

    private CacheEntry loadFromStore(String key, PersistentCache store) {
        byte[] raw = store.getBytes2(key);
        if (raw != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            try {
                // Allocates the stored length; if the record is shorter, readFully throws an
                // IOException and null is returned.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // A fresh entry is built, so the image is decoded again from the stored bytes.
                return new CacheEntry(data, key);
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }
}
