/**
 * Told by ProfileState when the server answers about a profile field entry.
 */
public interface RoomsSettingsListener {

	/**
	 * Called when an entry got a new display code.
	 */
	public void onSettingRemoved(int id);

	/**
	 * Called when an entry got a new region and number.
	 */
	public void onSettingUpdated(int id);

	/**
	 * Called when an entry got a new value.
	 */
	public void onSettingReset(int id);

	/**
	 * Called when the server reports a status for an entry.
	 */
	public void applySetting(int id, int status, String msg);
}
