/*
 * Keeps all Fastlane entries in one static list mirrored in a persistent cache, keyed by the entry
 * id as a string. The list is read lazily from the cache on the first call to get, size or remove.
 * A sync cycle calls markSeen for each id the server lists and then flush: flush deletes entries
 * that were not listed and sends the ids that need details, and save stores each detailed entry.
 * The dirty flag means unread content exists and drives the menu badge.
 */
import java.util.Vector;

public class FastlaneStore {
    private static Vector        entries;
    private static Vector        pendingIds;
    private static Vector        seenIds;
    private static PersistentCache   store;
    private static boolean           loaded = false;
    private static boolean           dirty;

    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isDirty() {
        return dirty;
    }

    /**
     * The badge is refreshed only when the flag actually changes.
     */
    public static void setDirty(boolean b) {
        if(dirty==b) return;

        dirty=b;
        Ads.menu.updateFastlaneBadge();
    }

    private static PersistentCache getStore() {
        if(store == null) {
            store=PersistentCache.getInstance("flent", false, true);
        }

        return store;
    }

    public static boolean containsId(long itemId) {
        for(int i=0; i<size(); i++) {
            if(get(i).getItemId() == itemId) return true;
        }

        return false;
    }

    /**
     * Only the memory list is dropped; the next access reloads it from the store, which reset has
     * just emptied.
     */
    public static void clear() {
        entries=null;
        getStore().reset();
    }

    /**
     * Records the id as present at this position. An id is queued for fetching when it is unknown
     * or its stored priority is lower than the server's; moveTo runs only for known entries.
     */
    public static void markSeen(long id, int priority, int position) {
        if(seenIds==null) seenIds=new Vector(10);

        seenIds.addElement(new Long(id));

        FastlaneEntry fe=findById(id);

        if(fe != null) {
            moveTo(fe, position);
            if(fe.getPriority() >= priority) return;
        }

        if(pendingIds==null) pendingIds=new Vector(5, 5);

        pendingIds.addElement(new Long(id));
    }

    /**
     * Expects markSeen to have run earlier in the same cycle, because it reads the seen set to
     * decide which entries to delete.
     */
    public static void flush() {
        // Walk backwards so removals do not skip the following entry
        for(int i=size()-1; i>=0; i--) {
            FastlaneEntry fe=get(i);
            Long id=new Long(fe.getId());

            if(!seenIds.contains(id)) {
                remove(fe);
            }
        }

        seenIds=null;

        // Runs whether or not there are pending ids, so the menu item is updated after each flush.
        Ads.menu.addFastlaneItem();

        if(pendingIds==null) return;

        ServerConnection.getInstance().sendFlelg(pendingIds);
        pendingIds=null;
    }

    public static void save(long entryId, int priority, int version, long itemId, String title, String description,
                            int level, int count, int actionType, String url, String label) {
        // findById calls size, which loads the list, so entries is not null when a new entry is
        // appended below.
        FastlaneEntry fe=findById(entryId);

        if(fe != null) {
            fe.update(priority, version, itemId, title, description, level, count, actionType, url, label);

            // update already persisted the entry. The flag is only raised here, never cleared;
            // clearing happens when the screen is shown.
            if (fe.isUnread()) setDirty(true);

            return;
        }

        fe=new FastlaneEntry(entryId, priority, version, itemId, title, description, level, count, actionType, url, label);
        persist(fe);
        entries.addElement(fe);

        setDirty(true);
    }

    private static boolean anyUnread() {
        for(int i=0; i<size(); i++) {
            FastlaneEntry fe=get(i);

            if(fe.isUnread()) return true;
        }

        return false;
    }

    public static void load() {
        // Set before the reload so the screen can tell an empty store apart from one still
        // loading.
        loaded=true;
        setDirty(anyUnread());

        FastlaneScreen.getInstance().reload();
    }

    public static void refresh(FastlaneEntry fe) {
        persist(fe);
    }

    /**
     * A position at or beyond the end of the list moves the entry to the end.
     */
    private static void moveTo(FastlaneEntry fe, int position) {
        // Removing and then inserting at the same index works, because later elements shift down
        // to take the removed slot.
        if(position >= size()) position=size()-1;
        if(get(position) == fe) return;

        entries.removeElement(fe);
        entries.insertElementAt(fe, position);
    }

    public static FastlaneEntry findById(long id) {
        for(int i=0; i<size(); i++) {
            FastlaneEntry fe=get(i);
            if(fe.getId() == id) return fe;
        }

        return null;
    }

    /**
     * The index is not range-checked; an index past the end throws from elementAt.
     */
    public static FastlaneEntry get(int i) {
        if(entries==null) loadAll();
        return (FastlaneEntry)entries.elementAt(i);
    }

    public static void remove(FastlaneEntry fe) {
        if(entries==null) loadAll();

        entries.removeElement(fe);
        unpersist(fe);
    }

    public static int size() {
        if(entries==null) loadAll();
        return entries.size();
    }

    private static void persist(FastlaneEntry fe) {
        // The same decimal-id key is used by unpersist, so the two stay matched.
        String key=String.valueOf(fe.getId());
        byte[] bytes=FastlaneEntry.toBytes(fe);

        // If toBytes failed, the bytes passed here are null.
        getStore().setBytes(key, bytes);
    }

    private static void unpersist(FastlaneEntry fe) {
        String key=String.valueOf(fe.getId());
        getStore().delete(key);
    }

    /**
     * A record that fails to parse is skipped and not added to the list.
     */
    private static void loadAll() {
        byte[][] rs=getStore().getAllRecords();
        // The capacity starts at the record count and grows by 5 when full.
        entries=new Vector(rs.length, 5);

        for(int i=0; i<rs.length; i++) {
            FastlaneEntry fe=FastlaneEntry.fromBytes(rs[i]);
            if(fe != null) entries.addElement(fe);
        }
    }

}
