/*
 * Collects the callbacks waiting on one image. deliver passes the entry's decoded image to each
 * callback in the order added, then empties the list and drops the vector, so one list serves a
 * single delivery.
 */
import java.util.Vector;

final class ListenerList {
    private Vector listeners = new Vector();

    public ListenerList(ImageCallback listener) {
        this.listeners.addElement(listener);
    }

    public boolean containsListener(ImageCallback listener) {
        return this.listeners.contains(listener);
    }

    public void addListener(ImageCallback listener) {
        this.listeners.addElement(listener);
    }

    public void deliver(CacheEntry entry) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((ImageCallback) this.listeners.elementAt(i)).onImageLoaded(CacheEntry.getImage(entry));
        }
        this.listeners.removeAllElements();
        this.listeners = null;
    }
}
