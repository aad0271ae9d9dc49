/**
 * Callback for field choice selections.
 */
public interface SelectionListener {
	/**
	 * Called when a choice in a field is selected.
	 * 
	 * @param field
	 *            The field made the change.
	 * @param command
	 *            The chosen value.
	 */
	public void onSelectionChanged( final DropDownField field, final String command );
}
