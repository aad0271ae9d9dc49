/*
 * Singleton that fetches images from the server and caches thumbnails in memory and in three
 * persistent stores. getThumb tries the memory caches, then the chat, fastlane and general stores,
 * and only then asks the server by numeric id. onDataChunk then assembles the chunks, with
 * chatWaiting and photoWaiting holding the waiting listeners. requestThumb and requestFull send
 * key-based requests one at a time: pendingKey marks the one in flight and later ones wait in
 * requestQueue. onDataHeader and onDataBlock fill the buffer, and onDataComplete or onDataFailed
 * finishes the request before processNext starts the next. Connecting or disconnecting drops every
 * waiting listener.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The constructor registers the instance with ServerConnection, so the server callbacks below
 * arrive here. getInstance creates the instance on first use without locking.
 */
public final class ThumbnailCache implements ResultCallback, ScreenListener {
    private static final int thumbSize = Settings.getMaxLength();
    /**
     * State of the single id-based download being assembled; a new sequence 0 replaces it.
     */
    private long loadingId;
    private char loadingType;
    private int writePos;
    private byte[] loadBuffer;
    /**
     * Key of the key-based request in flight, or null. While it is set, enqueue defers new
     * requests to requestQueue.
     */
    private String pendingKey;
    private int pendingWritePos;
    private byte[] pendingBuffer;
    private static ThumbnailCache instance;
    private final Hashtable chatMemCache = new Hashtable();
    private final BoundedOrderedMap flMemCache = new BoundedOrderedMap(0x0A, this);
    private final BoundedOrderedMap genMemCache = new BoundedOrderedMap(thumbSize, this);
    private PersistentCache chatThumbStore;
    private PersistentCache flThumbStore;
    private PersistentCache genThumbStore;
    private final Hashtable chatWaiting = new Hashtable();
    private final Hashtable photoWaiting = new Hashtable();
    private final Hashtable pendingListeners = new Hashtable();
    private final Hashtable pendingGenListeners = new Hashtable();
    private final LinkedQueue requestQueue = new LinkedQueue();

    private ThumbnailCache() {
        ServerConnection.getInstance().addListener(this);
        chatThumbStore = PersistentCache.getInstance("chatthumb", false, true);
        flThumbStore = PersistentCache.getInstance("flthumb", 0x0A, false, true);
        genThumbStore = PersistentCache.getInstance("genthumb", thumbSize, false, true);
    }

    public static ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    public void removeThumb(long id) {
        // Removes the id from all three memory caches and all three stores, since it may sit in
        // any of them.
        Long key = new Long(id);
        chatMemCache.remove(key);
        flMemCache.removeKey(key);
        genMemCache.removeKey(key);
        chatThumbStore.delete(key.toString());
        flThumbStore.delete(key.toString());
        genThumbStore.delete(key.toString());
    }

    public void requestData(long id, ImageListener listener) {
        if (!ServerConnection.getInstance().isActive() || id == 0L) {
            return;
        }
        if (!DeviceInfo.isShowPics()) {
            return;
        }
        Long key = new Long(id);
        // Hashtable.contains checks values, not keys. So a listener already waiting for any photo
        // blocks a second request, while a different listener for the same id replaces the first.
        if (photoWaiting.contains(listener)) {
            return;
        }
        photoWaiting.put(key, listener);

        ServerConnection.getInstance().sendIg(key.toString(), 'M');
    }

    public void requestThumb(StringPair image, ImageListener listener) {
        enqueue(new CacheRequest(image, 1, listener));
    }

    public void requestFull(StringPair image, ImageListener listener) {
        enqueue(new CacheRequest(image, 0, listener));
    }

    private synchronized void enqueue(CacheRequest request) {
        if (!ServerConnection.getInstance().isActive()) {
            return;
        }
        if (!DeviceInfo.isShowPics()) {
            return;
        }
        // NONE is compared by identity and answered at once with a built-in icon, without a server
        // request.
        if (CacheRequest.getImage(request) == StringPair.NONE) {
            CacheRequest.getListener(request).onDataLoaded(CacheRequest.getImage(request).getFirst(), ThemeManager.getLargeIconSecond());
            return;
        }
        // Queued requests are resumed first in, first out by processNext.
        if (pendingKey != null) {
            requestQueue.add(request);
            return;
        }
        Hashtable listeners;
        // Thumbnails use pendingListeners, which onDataHeader and onDataBlock consult. Full images
        // use pendingGenListeners, which only onDataComplete and onDataFailed read, so full-image
        // listeners get no header or block callbacks.
        if (CacheRequest.getSize(request) == 1) {
            listeners = pendingListeners;
        } else {
            listeners = pendingGenListeners;
        }
        // A second request for a key already waiting is dropped, and its listener is never
        // notified.
        if (listeners.containsKey(CacheRequest.getImage(request).getFirst())) {
            return;
        }
        listeners.put(CacheRequest.getImage(request).getFirst(), CacheRequest.getListener(request));
        pendingKey = CacheRequest.getImage(request).getFirst();
        ServerConnection.getInstance().sendIg2("", CacheRequest.getImage(request).getFirst(), CacheRequest.getImage(request).getSecond(), CacheRequest.getSize(request), 1);
    }

    public PixelImage getThumb(long id, ImageListener listener) {
        if (!DeviceInfo.isShowPics()) {
            return null;
        }
        if (id == 0L) {
            return ThemeManager.getLargeIconFirst();
        }
        Long key = new Long(id);
        PixelImage image = fromMemory(key);
        if (image != null) {
            return image;
        }
        // contains matches the listener again, so a listener already waiting for any thumbnail
        // gets the placeholder and no new lookup.
        if (chatWaiting.contains(listener)) {
            return ThemeManager.getLargeIconFirst();
        }

        // On a store hit, the image is put into the matching memory cache and the listener is
        // called at once, as well as the image being returned.
        ExpiringImage thumb = readStored(key, chatThumbStore);
        if (thumb != null) {
            chatMemCache.put(key, thumb);
            listener.onLoaded(id, 'T', thumb.getImage());
            return thumb.getImage();
        }
        ExpiringImage thumb1 = readStored(key, flThumbStore);
        if (thumb1 != null) {
            flMemCache.add(key, thumb1);
            listener.onLoaded(id, 'T', thumb1.getImage());
            return thumb1.getImage();
        }
        ExpiringImage thumb2 = readStored(key, genThumbStore);
        if (thumb2 != null) {
            genMemCache.add(key, thumb2);
            listener.onLoaded(id, 'T', thumb2.getImage());
            return thumb2.getImage();
        }

        // Offline, nothing is requested or recorded, and the placeholder is returned.
        if (ServerConnection.getInstance().isActive()) {
            chatWaiting.put(key, listener);
            ServerConnection.getInstance().sendIg(key.toString(), 'T');
        }

        return ThemeManager.getLargeIconFirst();
    }

    public PixelImage peekThumb(long id) {
        if (!DeviceInfo.isShowPics()) {
            return null;
        }
        PixelImage image = fromMemory(new Long(id));
        if (image == null) {
            return ThemeManager.getLargeIconFirst();
        }
        return image;
    }

    private PixelImage fromMemory(Long key) {
        if (key.longValue() == 0L) {
            return ThemeManager.getLargeIconFirst();
        }
        // Chat hits are returned as they are, while hits in the bounded maps are touched and have
        // their timestamp reset.
        ExpiringImage thumb = (ExpiringImage) chatMemCache.get(key);
        if (thumb != null) {
            return thumb.getImage();
        }
        ExpiringImage thumb1 = (ExpiringImage) flMemCache.get(key);
        if (thumb1 != null) {
            flMemCache.touch(thumb1);
            thumb1.resetTimestamp();
            return thumb1.getImage();
        }
        ExpiringImage thumb3 = (ExpiringImage) genMemCache.get(key);
        if (thumb3 != null) {
            genMemCache.touch(thumb3);
            thumb3.resetTimestamp();
            return thumb3.getImage();
        }
        return null;
    }

    public void onDataChunk(long id, char type, short totalSequences, short sequence, int expectedSize, byte[] data) {
        // Sequence 0 starts a transfer. A negative expected size cancels any partial one;
        // otherwise the buffer is allocated at the announced size and the id is recorded.
        if (sequence == 0) {
            if (expectedSize < 0) {
                loadBuffer = null;
                writePos = 0;
                loadingId = 0L;
                loadingType = 0;
                return;
            }
            loadingId = id;
            loadBuffer = new byte[expectedSize];
            writePos = 0;
            loadingType = type;
        }
        if (id != loadingId) {
            return;
        }
        // A chunk that would overflow drops the buffer, and every later chunk then fails the null
        // check here. For example, expectedSize 1000 with 900 written rejects a 200-byte chunk.
        if (loadBuffer == null || data == null || data.length > loadBuffer.length - writePos) {
            loadBuffer = null;
            writePos = 0;
            return;
        }
        System.arraycopy(data, 0, loadBuffer, writePos, data.length);
        writePos += data.length;
        // Type 'T' chunks report to chatWaiting and any other type to photoWaiting; progress is
        // reported for each accepted chunk.
        ImageListener listener = type == 'T' ? (ImageListener) chatWaiting.get(new Long(id))
                : (ImageListener) photoWaiting.get(new Long(id));
        if (listener != null) {
            listener.onProgress(id, sequence, totalSequences);
        }

        // Only sequence totalSequences - 1 finishes the image, so 4 chunks end at sequence 3.
        // Without a waiting listener, the buffer and id stay in place until the next sequence 0.
        if (sequence != totalSequences - 1) {
            return;
        }

        if (listener == null) {
            return;
        }
        Long key = new Long(loadingId);
        if (loadingType == 'T') {
            ExpiringImage thumb = new ExpiringImage(loadBuffer, loadingId);
            PersistentCache store = null;
            Hashtable memory = null;
            BoundedOrderedMap lruMap = null;
            // A thumbnail goes to the chat store and unbounded map when its id is a conversation
            // room. Otherwise it goes to the fastlane pair when FastlaneStore knows the id, or
            // else to the general pair.
            if (ConversationStore.getInstance().hasRoomWithId(loadingId)) {
                store = chatThumbStore;
                memory = chatMemCache;
            } else if (FastlaneStore.containsId(loadingId)) {
                store = flThumbStore;
                lruMap = flMemCache;
            } else {
                store = genThumbStore;
                lruMap = genMemCache;
            }

            // The listener decides separately whether the bytes are written to the store and
            // whether the image is kept in memory.
            if (listener.isCacheEnabled() && store != null) {
                writeStored(loadingId, loadBuffer, store);
            }

            if (listener.isCachePersistent()) {
                if (memory != null) {
                    memory.put(key, thumb);
                }
                if (lruMap != null) {
                    lruMap.add(key, thumb);
                }
            }

            chatWaiting.remove(key);
            listener.onLoaded(loadingId, loadingType, thumb.getImage());
        } else {
            photoWaiting.remove(key);
            listener.onLoaded(loadingId, loadingType, AppServices.decodeImage(loadBuffer));
        }
        loadBuffer = null;
        writePos = 0;
        loadingId = 0L;
        loadingType = 0;
    }

    public synchronized void onDataHeader(String key, String arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int expectedSize, int arg9) {
        // Only the header for the key in flight is accepted. A negative size allocates nothing, so
        // the blocks that follow find no buffer to fill.
        if (pendingKey == null || !pendingKey.equals(key)) {
            return;
        }
        if (expectedSize < 0) {
            return;
        }
        pendingBuffer = new byte[expectedSize];
        pendingWritePos = 0;

        ImageListener listener = (ImageListener) pendingListeners.get(key);
        if (listener == null) {
            return;
        }
        // Passes arg2, arg9 and arg4 to arg7 in that order; arg1, arg3 and expectedSize are not
        // passed on.
        listener.onDataHeader(key, arg2, arg9, arg4, arg5, arg6, arg7);
    }

    public synchronized void onDataBlock(String key, int offset, byte[] data) {
        if (pendingKey == null || !pendingKey.equals(key)) {
            return;
        }
        // Blocks are appended in arrival order at pendingWritePos, and offset only goes to the
        // listener. An overflowing block is skipped without ending the transfer.
        if (pendingBuffer == null || data == null || data.length > pendingBuffer.length - pendingWritePos) {
            return;
        }
        System.arraycopy(data, 0, pendingBuffer, pendingWritePos, data.length);
        pendingWritePos += data.length;

        ImageListener listener = (ImageListener) pendingListeners.get(key);
        if (listener == null) {
            return;
        }
        listener.onDataBlock(key, offset);
    }

    public synchronized void onDataComplete(String key) {
        ImageListener listener = (ImageListener) pendingListeners.get(key);
        if (listener == null) {
            listener = (ImageListener) pendingGenListeners.get(key);
        }
        if (listener != null) {
            pendingListeners.remove(key);
            pendingGenListeners.remove(key);
            listener.onDataLoaded(key, AppServices.decodeImage(pendingBuffer));
        }
        processNext();
    }

    public synchronized void onDataFailed(String key) {
        pendingListeners.remove(key);
        pendingGenListeners.remove(key);
        processNext();
    }

    /**
     * The in-flight state is cleared first; otherwise enqueue would put the dequeued request
     * straight back on the queue. A dequeued request can still be dropped by enqueue's other
     * checks.
     */
    private synchronized void processNext() {
        pendingKey = null;
        pendingBuffer = null;
        pendingWritePos = 0;
        if (requestQueue.isEmpty()) {
            return;
        }
        enqueue((CacheRequest) requestQueue.remove(0));
    }

    public void trimCaches() {
        trim(flMemCache, 0x0A);
        trim(genMemCache, thumbSize);
    }

    private void trim(BoundedOrderedMap map, int limit) {
        // Maps below StringUtil.percentOf(limit, 50) entries are left alone. Above that, entries
        // that are not fresh are removed by their sequence id.
        if (map.size() < StringUtil.percentOf(limit, 50)) {
            return;
        }
        for (int i = 0; i < map.size(); i++) {
            ExpiringImage thumb = (ExpiringImage) map.get(i);
            if (!thumb.isFresh()) {
                map.removeKey(new Long(thumb.getSequence()));
            }
        }
    }

    /**
     * Leaves requestQueue and the id-based chunk buffer untouched.
     */
    private void clearPending() {
        photoWaiting.clear();
        chatWaiting.clear();
        pendingListeners.clear();
        pendingGenListeners.clear();
        pendingKey = null;
        pendingBuffer = null;
        pendingWritePos = 0;
    }

    public void onConnected() {
        clearPending();
    }

    public void onDisconnected() {
        clearPending();
    }

    public void onResult(BoundedOrderedMap map, Object value) {
    }

    public void clearAll() {
        chatMemCache.clear();
        flMemCache.clear();
        genMemCache.clear();
        chatThumbStore.reset();
        flThumbStore.reset();
        genThumbStore.reset();
    }

    public void clearCache() {
        chatMemCache.clear();
        flMemCache.clear();
        genMemCache.clear();
    }

    /**
     * A stored record is a 4-byte length followed by that many bytes, as writeStored produces. A
     * record shorter than its length yields null through the IOException path.
     */
    private ExpiringImage readStored(Long key, PersistentCache store) {
        byte[] stored = store.getBytes2(key.toString());
        if (stored == null) {
            return null;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(stored));
            int length = stream.readInt();
            byte[] imageData = new byte[length];
            stream.readFully(imageData);
            return new ExpiringImage(imageData, key.longValue());
        } catch (IOException e) {
            return null;
        }
    }

    private void writeStored(long id, byte[] data, PersistentCache store) {
        String key = String.valueOf(id);
        // An id already stored is never overwritten, so the first copy stays.
        if (store.contains(key)) {
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeInt(data.length);
            stream.write(data);
        } catch (IOException e) {
            return;
        }
        store.setBytes(key, buffer.toByteArray());
    }
}
