public interface CommandTarget {

	/**
	 * Called when the menu item is selected.
	 */
	public void handleCommand( final String command );

	/**
	 * Activates the default action.
	 */
	public void onSelect();

}
