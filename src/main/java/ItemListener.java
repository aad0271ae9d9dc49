/**
 * Notified with the list item whose action was triggered.
 */
public interface ItemListener {
	public void onItemAction( final ListItem item );
}
