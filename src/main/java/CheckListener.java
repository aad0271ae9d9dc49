/**
 * Receives a toggled item, its new checked state and attached data.
 */
public interface CheckListener {

	public void onChecked( final ListItem item, final boolean checked, final Object userData );

}
