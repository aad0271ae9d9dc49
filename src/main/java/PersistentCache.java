import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PersistentCache {
    private static final Hashtable instances = new Hashtable();
    private static final Object globalLock = new Object();
    private static final Vector dirtyCaches = new Vector(1, 1);
    private final Vector dirtyKeys = new Vector(1, 1);
    private final Hashtable recordIds = new Hashtable();
    private final Hashtable valueCache = new Hashtable();
    private final String storeName;
    private int maxRecords = Integer.MAX_VALUE;
    private final boolean cacheEnabled;
    private final boolean writeBehind;
    private RecordStore store;
    private boolean limited;

    public static synchronized PersistentCache getInstance(final String name, final boolean enableCache, final boolean lazyWrite) {
        PersistentCache cache = (PersistentCache)instances.get(name);
        if (cache == null) {
            cache = new PersistentCache(name, enableCache, lazyWrite);
            instances.put(name, cache);
        }
        return cache;
    }

    public static synchronized PersistentCache getInstance(final String name, final int maxRecords, final boolean enableCache, final boolean lazyWrite) {
        PersistentCache cache = (PersistentCache)instances.get(name);
        if (cache == null) {
            cache = new PersistentCache(name, maxRecords, enableCache, lazyWrite);
            instances.put(name, cache);
        }
        return cache;
    }

    public static void deleteStore(final String name) {
        synchronized (globalLock) {
            try {
                final PersistentCache cache = (PersistentCache)instances.get(name);
                if (cache != null) {
                    cache.close();
                    cache.resetCache();
                }
                RecordStore.deleteRecordStore(name);
            }
            catch (javax.microedition.rms.RecordStoreNotFoundException e) {}
            catch (Exception e) {}
        }
    }

    public static void deleteStoresWithPrefix(final String prefix) {
        synchronized (globalLock) {
            final String[] stores = RecordStore.listRecordStores();
            if (stores == null) {
                return;
            }
            for (int i = 0; i < stores.length; ++i) {
                if (prefix == null) {
                    deleteStore(stores[i]);
                }
                else if (prefix != null && stores[i].startsWith(prefix)) {
                    deleteStore(stores[i]);
                }
            }
        }
    }

    public static void flushAll() {
        synchronized (globalLock) {
            // A copy, as a store destroyed on a failed index write leaves the list during the loop.
            final Object[] caches = new Object[dirtyCaches.size()];
            dirtyCaches.copyInto(caches);
            for (int i = 0; i < caches.length; ++i) {
                final PersistentCache cache = (PersistentCache)caches[i];
                if (cache.hasDirty()) {
                    cache.flushDirty();
                }
            }
            dirtyCaches.removeAllElements();
        }
    }

    private PersistentCache(final String name, final int maxRecords, final boolean enableCache, final boolean lazyWrite) {
        this(name, enableCache, lazyWrite);
        this.maxRecords = maxRecords;
        limited = true;
    }

    private PersistentCache(final String name, final boolean enableCache, final boolean lazyWrite) {
        cacheEnabled = enableCache;
        writeBehind = lazyWrite;
        storeName = name;
        initialize();
    }

    private void initialize() {
        synchronized (globalLock) {
            try {
                openStore();
                byte[] indexRecord = null;
                try {
                    indexRecord = openStore().getRecord(1);
                }
                catch (InvalidRecordIDException e) {}
                catch (RecordStoreException e) {}
                catch (Throwable e) {}
                if (indexRecord == null) {
                    destroy();
                    openStore();
                }
                else if (indexRecord.length != 1) {
                    final String text = StringUtil.bytesToString(indexRecord);
                    final String[] entries = StringUtil.split(text, '\u0001');
                    for (int i = 0; i < entries.length; ++i) {
                        final String[] pair = StringUtil.split(entries[i], '\b');
                        recordIds.put(pair[0], Integer.valueOf(pair[1]));
                        if (cacheEnabled) {
                            final byte[] value = readRecord(pair[0], false);
                            if (value != null) {
                                valueCache.put(pair[0], value);
                            }
                        }
                    }
                }
            }
            catch (Throwable e) {}
            finally {
                close();
            }
        }
    }

    private RecordStore openStore() {
        synchronized (globalLock) {
            if (store != null) {
                return store;
            }
            try {
                store = RecordStore.openRecordStore(storeName, false);
                return store;
            }
            catch (RecordStoreNotFoundException e) {}
            catch (Throwable e) {
                destroy();
            }
            try {
                store = RecordStore.openRecordStore(storeName, true);
                // record 1 is reserved for the key index
                final byte[] holder = new byte[1];
                store.addRecord(holder, 0, holder.length);
                return store;
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    public Enumeration keys() {
        synchronized (globalLock) {
            return recordIds.keys();
        }
    }

    private static String decodeString(final byte[] data) {
        if (data == null) {
            return null;
        }
        final String text = StringUtil.bytesToString(data);
        if (StringUtil.isTerminated(text)) {
            return text;
        }
        return text.substring(0, text.length() - 1);
    }

    public String getString(final String key) {
        return decodeString(getBytes2(key));
    }

    public String getStringOrPut(final String key, final String defaultValue) {
        synchronized (globalLock) {
            final String value = getString(key);
            if (value != null) {
                return value;
            }
            setString(key, defaultValue);
            return defaultValue;
        }
    }

    public int getIntOrPut(final String key, final int defaultValue) {
        synchronized (globalLock) {
            final String value = getString(key);
            if (value != null) {
                return StringUtil.parseInt(value, defaultValue);
            }
            setInt(key, defaultValue);
            return defaultValue;
        }
    }

    public boolean getBooleanOrPut(final String key, final boolean defaultValue) {
        synchronized (globalLock) {
            final String value = getString(key);
            if (value != null) {
                return "1".equals(value);
            }
            setBoolean(key, defaultValue);
            return defaultValue;
        }
    }

    public long getLongOrPut(final String key, final long defaultValue) {
        synchronized (globalLock) {
            final String value = getString(key);
            if (value != null) {
                return Long.parseLong(value);
            }
            setLong(key, defaultValue);
            return defaultValue;
        }
    }

    public byte[] getBytes2(final String key) {
        synchronized (globalLock) {
            if (cacheEnabled && valueCache.containsKey(key)) {
                return (byte[])valueCache.get(key);
            }
            if (writeBehind && dirtyKeys.contains(key)) {
                return (byte[])valueCache.get(key);
            }
            final byte[] value = readRecord(key, true);
            if (value == null) {
                return null;
            }
            if (cacheEnabled) {
                valueCache.put(key, value);
            }
            return value;
        }
    }

    private byte[] readRecord(final String key, final boolean autoClose) {
        synchronized (globalLock) {
            if (key == null) {
                return null;
            }
            final Integer recordId = (Integer)recordIds.get(key);
            if (recordId == null) {
                return null;
            }
            try {
                return openStore().getRecord(recordId);
            }
            catch (Exception e) {
                return null;
            }
            finally {
                if (autoClose) {
                    close();
                }
            }
        }
    }

    public void setLong(final String key, final long value) {
        setString(key, String.valueOf(value));
    }

    public void setBoolean(final String key, final boolean flag) {
        setString(key, StringUtil.booleanToString(flag));
    }

    public void setInt(final String key, final int value) {
        setString(key, String.valueOf(value));
    }

    public void setString(final String key, final String value) {
        setBytes(key, StringUtil.toBytes(String.valueOf(value) + " "));
    }

    public void setBytes(final String key, final byte[] value) {
        synchronized (globalLock) {
            if (key == null) {
                return;
            }
            if (value == null) {
                delete(key);
                return;
            }
            if (writeBehind) {
                valueCache.put(key, value);
                markDirty(key);
            }
            else {
                writeRecord(key, value);
            }
        }
    }

    private void markDirty(final String key) {
        synchronized (globalLock) {
            // A key still dirty after a failed write lists its cache again for the next flush.
            if (!dirtyKeys.contains(key)) {
                dirtyKeys.addElement(key);
            }
            if (dirtyCaches.contains(this)) {
                return;
            }
            dirtyCaches.addElement(this);
        }
    }

    private void unmarkDirty(final String key) {
        synchronized (globalLock) {
            dirtyKeys.removeElement(key);
        }
    }

    private boolean hasDirty() {
        synchronized (globalLock) {
            return !dirtyKeys.isEmpty();
        }
    }

    private void flushDirty() {
        synchronized (globalLock) {
            final Object[] pending = new Object[dirtyKeys.size()];
            dirtyKeys.copyInto(pending);
            for (int i = 0; i < pending.length; ++i) {
                final String key = (String)pending[i];
                // A key whose write fails stays dirty, with its value, for the next flush.
                if (dirtyKeys.contains(key) && writeRecord(key, (byte[])valueCache.get(key))) {
                    if (!cacheEnabled) {
                        valueCache.remove(key);
                    }
                    dirtyKeys.removeElement(key);
                }
            }
        }
    }

    private boolean writeRecord(final String key, final byte[] value) {
        synchronized (globalLock) {
            try {
                if (recordIds.containsKey(key)) {
                    openStore().setRecord((Integer)recordIds.get(key), value, 0, value.length);
                }
                else {
                    while (limited && getRecordCount() > maxRecords) {
                        delete(findOldestKey());
                    }
                    final Integer id = new Integer(openStore().addRecord(value, 0, value.length));
                    recordIds.put(key, id);
                    writeIndex();
                }
                return true;
            }
            catch (InvalidRecordIDException e) {
                close();
            }
            catch (Throwable e) {}
            finally {
                close();
            }
            return false;
        }
    }

    public void delete(final String key) {
        synchronized (globalLock) {
            if (key == null) {
                return;
            }
            final Integer recordId = (Integer)recordIds.get(key);
            if (recordId == null) {
                return;
            }
            try {
                try {
                    openStore().deleteRecord(recordId);
                }
                catch (RecordStoreNotOpenException e) {}
                catch (InvalidRecordIDException e) {}
                catch (Throwable e) {}
                valueCache.remove(key);
                recordIds.remove(key);
                writeIndex();
                unmarkDirty(key);
            }
            catch (Throwable e) {}
            finally {
                close();
            }
        }
    }

    public int getRecordCount() {
        synchronized (globalLock) {
            try {
                return openStore().getNumRecords() - 1;
            }
            catch (RecordStoreNotOpenException e) {
                return -1;
            }
            finally {
                close();
            }
        }
    }

    private void writeIndex() {
        final byte[] indexBuffer = buildIndexBytes();
        try {
            openStore().setRecord(1, indexBuffer, 0, indexBuffer.length);
        }
        catch (RecordStoreException e) {
            destroy();
        }
    }

    // Index format: key '\b' recordId, entries separated by '\u0001'
    private byte[] buildIndexBytes() {
        if (recordIds.isEmpty()) {
            final byte[] empty = { 0 };
            return empty;
        }
        final StringBuffer buffer = new StringBuffer();
        final Enumeration keys = recordIds.keys();
        while (keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            buffer.append(key);
            buffer.append('\b');
            buffer.append(((Integer)recordIds.get(key)).intValue());
            if (keys.hasMoreElements()) {
                buffer.append('\u0001');
            }
        }
        return buffer.toString().getBytes();
    }

    public int getFreeSize() {
        synchronized (globalLock) {
            try {
                return openStore().getSizeAvailable();
            }
            catch (Throwable e) {
                return -1;
            }
            finally {
                close();
            }
        }
    }

    public void destroy() {
        synchronized (globalLock) {
            deleteStore(storeName);
        }
    }

    private void resetCache() {
        recordIds.clear();
        valueCache.clear();
        dirtyKeys.removeAllElements();
        dirtyCaches.removeElement(this);
    }

    private String findOldestKey() {
        if (getRecordCount() == 0) {
            return null;
        }
        int lowest = Integer.MAX_VALUE;
        String key = null;
        final Enumeration keys = recordIds.keys();
        while (keys.hasMoreElements()) {
            final String candidate = (String)keys.nextElement();
            final Integer id = (Integer)recordIds.get(candidate);
            if (id < lowest) {
                key = candidate;
                lowest = id;
            }
        }
        return key;
    }

    public String findNewestKey() {
        synchronized (globalLock) {
            if (getRecordCount() == 0) {
                return null;
            }
            int highest = Integer.MIN_VALUE;
            String key = null;
            final Enumeration keys = recordIds.keys();
            while (keys.hasMoreElements()) {
                final String candidate = (String)keys.nextElement();
                final Integer id = (Integer)recordIds.get(candidate);
                if (id > highest) {
                    key = candidate;
                    highest = id;
                }
            }
            return key;
        }
    }

    public String[][] getAllEntries() {
        synchronized (globalLock) {
            String[][] entries = null;
            entries = new String[recordIds.size()][2];
            int index = 0;
            final Enumeration keys = recordIds.keys();
            while (keys.hasMoreElements()) {
                entries[index][0] = (String)keys.nextElement();
                entries[index][1] = getString(entries[index][0]);
                ++index;
            }
            return entries;
        }
    }

    public byte[][] getAllRecords() {
        synchronized (globalLock) {
            final byte[][] records = new byte[getRecordCount()][];
            RecordEnumeration enumeration = null;
            try {
                enumeration = openStore().enumerateRecords(null, null, false);
                int index = 0;
                while (enumeration.hasNextElement()) {
                    final int recordId = enumeration.nextRecordId();
                    if (recordId == 1) {
                        continue;
                    }
                    records[index] = openStore().getRecord(recordId);
                    ++index;
                }
            }
            catch (Throwable e) {}
            finally {
                close();
            }
            return records;
        }
    }

    public boolean contains(final String key) {
        synchronized (globalLock) {
            return recordIds.containsKey(key);
        }
    }

    public void reset() {
        synchronized (globalLock) {
            destroy();
            initialize();
        }
    }

    private void close() {
        synchronized (globalLock) {
            if (store == null) {
                return;
            }
            try {
                // keep closing until every nested open is released
                while (true) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException e) {}
            catch (RecordStoreException e) {}
            catch (Throwable e) {}
            finally {
                store = null;
            }
        }
    }

    public int hashCode() {
        return 527 + storeName.hashCode();
    }

    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PersistentCache)) {
            return false;
        }
        final PersistentCache other = (PersistentCache)object;
        return storeName.equals(other.storeName);
    }
}
