/**
 * Read-only access to labelled, indexed string items with a count.
 */
public interface MediaInfo2 {
    String getLabel(String key);
    String getItemAt(int index);
    int getCount();
    boolean isEmpty();
}
