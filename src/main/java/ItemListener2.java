/**
 * Callback interface that receives a ListItem when that item changes.
 */
public interface ItemListener2 {
    void onItemChanged(ListItem item);
}
