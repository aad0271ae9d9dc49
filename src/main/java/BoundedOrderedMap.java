/*
 * Keeps key-to-element pairs in a Hashtable for lookup and the same elements in a Vector that
 * records order, with index 0 the oldest. Adding at full capacity calls evictOldest, which removes
 * the first element from both structures and then passes it to the listener's onResult. Both
 * structures must change together, but touch reorders only the Vector.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Map with limited capacity. When the capacity is reached, the
 * first element in order is evicted and the listener is notified.
 * Touched elements are moved to the end of the order.
 */
public final class BoundedOrderedMap {

    private int capacity;
    private final Vector entries = new Vector(1, 1);
    private final Hashtable index = new Hashtable();
    private final ResultCallback listener;

    public BoundedOrderedMap(int capacity, ResultCallback listener) {
        this.listener = listener;
        setCapacity(capacity);
    }

    public void add(Object key, Object element) {
        add(key, size(), element);
    }

    public void add(Object key, int position, Object element) {
        // A duplicate key is ignored, so the old element and its position stay as they were.
        if (index.containsKey(key)) {
            return;
        }
        if (size() == capacity) {
            evictOldest();
            // Eviction removes index 0 and shifts every later element left by one, so position
            // shifts too, and the clamp keeps 0 at 0. Example: with capacity 3 and a full map,
            // inserting at 2 evicts the first element and inserts at 1.
            position--;
            position = Math.max(position, 0);
        }
        entries.insertElementAt(element, position);
        index.put(key, element);
    }

    public void replace(Object key, Object element) {
        Object old = get(key);
        if (old == null) {
            return;
        }
        // The position is read before removal so that the new element takes the old one's slot.
        // Removal shortens the list, so the add below does not evict.
        int pos = entries.indexOf(old);
        removeKey(key);
        add(key, pos, element);
    }

    public Object get(int pos) {
        return entries.elementAt(pos);
    }

    public Object get(Object key) {
        return index.get(key);
    }

    public void touch(Object element) {
        // Moving the element to the end makes it the last one to be evicted.
        entries.removeElement(element);
        entries.addElement(element);
    }

    private Object findKey(Object element) {
        Enumeration enu = index.keys();
        while (enu.hasMoreElements()) {
            Object key = enu.nextElement();
            // The comparison is by identity, so an equal but distinct object does not match.
            if (index.get(key) == element) {
                return key;
            }
        }
        return null;
    }

    public void removeKey(Object key) {
        Object element = index.remove(key);
        entries.removeElement(element);
    }

    public void removeValue(Object element) {
        Object key = findKey(element);
        removeKey(key);
    }

    private void evictOldest() {
        if (entries.isEmpty()) {
            return;
        }
        Object element = entries.firstElement();
        removeValue(element);
        listener.onResult(this, element);
    }

    public int size() {
        return entries.size();
    }

    public String toString() {
        return null;
    }

    public void clear() {
        entries.removeAllElements();
        index.clear();
    }

    public void setCapacity(int capacity) {
        if (capacity < this.capacity) {
            // Only shrinking evicts. Each eviction notifies the listener, oldest first, until the
            // size fits.
            while (entries.size() > capacity) {
                evictOldest();
            }
        }
        this.capacity = capacity;
        entries.ensureCapacity(this.capacity);
    }

    public boolean contains(Object key) {
        return index.containsKey(key);
    }
}
