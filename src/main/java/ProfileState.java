import java.util.Hashtable;

/**
 * This class is used to store and handle profile field editors and their values. It acts as a bridge between the network
 * data and the different screens for editing profile fields.
 */
public class ProfileState {

	/**
	 * Keys are Integer field ids. The table is null until initEntries runs.
	 */
	private Hashtable entries; // elements are of type ProfileFieldEditor
	private RoomsSettingsListener listener;

	/**
	 * getInstance creates the instance lazily. reset clears it, so the next caller gets a fresh
	 * instance with no entries.
	 */
	private static ProfileState instance; // singleton

	/**
	 * Order matters. loadEntries maps fields[2] onward to these ids by position, so fields[2] is
	 * id 0 and fields[10] is id 13.
	 */
	private static final int[] fieldIds = {0, 1, 2, 3, 4, 5, 6, 7, 13};

	/**
	 * Gets the singleton instance.
	 *
	 * @return the instance
	 */
	public static ProfileState getInstance() {
		if (instance == null) {
			instance = new ProfileState();

		}

		return instance;
	}

	/**
	 * Creates a new instance. Private because it's a singleton.
	 */
	private ProfileState() {
		instance = this;
	}

	/**
	 * Loads the data from the server response.
	 *
	 * @param fields the fields parsed out of the server response
	 */
	public void loadEntries(String[] fields) {
		if (!"".equals(fields[1])) return;

		int value;
		ProfileFieldEditor entry;
		int id;

		// Requires initEntries to have run, because entries is created there. More than nine value
		// fields run past fieldIds and throw, and a non-numeric value throws
		// NumberFormatException.
		for (int i=2; i<fields.length; i++) {
			id = fieldIds[i-2];
			value = Integer.parseInt(fields[i]);
			entry = new ProfileFieldEditor(id, value);

			entries.put(new Integer(id), entry);
		}
	}

	/**
	 * Updates the status of an entry and calls the listener.
	 *
	 * @param fields the fields parsed out of the server response
	 */
	public void updateEntry(String[] fields) {
		ProfileFieldEditor entry;
		int id;

		// The field id is read from fields[2]. A 3-field response only resets the mode and does
		// not notify the listener.
		id = Integer.parseInt(fields[2]);
		entry = this.findEntry(id);

		if (entry == null) return;

		// errors are communicated by sending 3 fields in the response
		// instead of 5 fields
		if (fields.length == 3) {
			// this is an error; reset the entry's mode
			entry.setMode(0);

			return;
		}

		// fields[4] becomes the display value. Listeners receive this as a removal event.
		entry.setCode(fields[4]);

		if (listener != null) {
			listener.onSettingRemoved(id);
		}
	}
	
	public void updateEntryWithKey(String[] fields) {
		ProfileFieldEditor entry;
		int id;

		id = Integer.parseInt(fields[2]);
		entry = this.findEntry(id);

		if (entry == null) return;
		
		// errors are communicated by sending 3 fields in the response
		// instead of 5 fields
		if (fields.length == 3) {
			// this is an error; reset the entry's mode
			entry.setMode(0);

			return;
		}

		// fields[3] and fields[4] are stored together. Listeners receive this as an update event.
		entry.setRegionAndNumber(fields[3], fields[4]);

		if (listener != null) {
			listener.onSettingUpdated(id);
		}
	}

	/**
	 * Sets the value of an entry and calls the listener.
	 *
	 * @param fields the fields parsed out of the server response
	 */
	public void setEntryValue(String[] fields) {
		ProfileFieldEditor entry;
		int id;

		// Here the id comes from fields[1], while updateEntry reads it from fields[2].
		id = Integer.parseInt(fields[1]);
		entry = this.findEntry(id);

		if (entry == null) return;

		entry.setValue(fields[2]);

		if (listener != null) {
			listener.onSettingReset(id);
		}
	}

	/**
	 * Notifies the listener that a particular entry now has a particular status.
	 *
	 * @param fields the fields parsed out of the server response
	 */
	public void notifyListener(String[] fields) {
		int id, rc;

		id = Integer.parseInt(fields[1]);
		rc = Integer.parseInt(fields[3]);

		if (listener != null) {
			// The message is passed only when the response has exactly 5 fields. Otherwise it is
			// null.
			listener.applySetting(id, rc, (fields.length == 5) ? fields[4] : null);
		}
	}

	/**
	 * Applies new data to an entry.
	 *
	 * @param msg the message received from the server
	 */
	public void applyEntryData(String[] msg) {
		ProfileFieldEditor entry;

		entry = this.findEntry(Integer.parseInt(msg[2]));

		if (entry == null) return;

		entry.handleResponse(msg);
	}

	/**
	 * Sets the listener that will be notified when any events occur.
	 *
	 * @param listener the listener to notify
	 */
	public void setListener(RoomsSettingsListener listener) {
		// Only one listener is held at a time. Each form replaces the previous one in showNotify.
		this.listener = listener;
	}

	/**
	 * Finds an entry with a given id.
	 *
	 * @param id the id of the entry to find
	 * @return the entry found, or <code>null</code> if not found
	 */
	private ProfileFieldEditor findEntry(int id) {
		// entries is null before initEntries and empty until a load arrives. Both cases count as
		// not found, so the queries below return false or null.
		if (entries == null || entries.isEmpty()) {
			return null;
		}

		return (ProfileFieldEditor) entries.get(new Integer(id));
	}

	/**
	 * Determines whether an entry with a given id has a given value or not.
	 *
	 * @param id the id of the entry to check
	 * @param txt the string value to compare the entry to
	 * @return whether the entry's value is different or not
	 */
	public boolean isChanged(int id, String txt) {
		ProfileFieldEditor entry = this.findEntry(id);

		if (entry == null) return false;

		// txt must be non-null. A missing entry counts as unchanged.
		return !txt.equals(entry.getValue());
	}

	/**
	 * Sends the given value to the server as the new value for an entry.
	 *
	 * @param id the id of the entry for which to change the value
	 * @param screen the screen to display error and loading dialogs on
	 * @param value the new entry value
	 */
	public void sendEntry(int id, ListScreen2 screen, String value) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return;

		entry.submitValue(screen, value);
	}

	/**
	 * Determines whether a given entry is applicable or not.
	 *
	 * @param id the id of the entry to check
	 * @return whether the entry is applicable or not
	 */
	public boolean isApplicable(int id) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return false;

		return entry.canResend();

	}

	/**
	 * Determines whether a given entry is editable or not.
	 *
	 * @param id the id of the entry to check
	 * @return whether the entry is editable or not
	 */
	public boolean isEditable(int id) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return false;

		return entry.isEditable();

	}

	/**
	 * Determines whether a given entry's value is filled or not.
	 *
	 * @param id the id of the entry to check
	 * @return whether the entry is filled or not
	 */
	public boolean isFilled(int id) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return false;

		return entry.isComplete();

	}

	/**
	 * Determines whether a given entry has a verification pending or not.
	 *
	 * @param id the id of the entry to check
	 * @return whether the entry is pending or not
	 */
	public boolean isPending(int id) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return false;

		return entry.isVerificationReady();

	}

	/**
	 * Obtains a given entry's display value.
	 *
	 * @param id the id of the entry
	 * @return the entry's value, or <code>null</code> if the entry cannot be found
	 */
	public String getDisplayValue(int id) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return null;

		return entry.getCode();
	}

	/**
	 * Obtains a given entry's internal value.
	 *
	 * @param id the id of the entry
	 * @return the entry's value, or <code>null</code> if the entry cannot be found
	 */
	public String getValue(int id) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return null;

		return entry.getValue();
	}

	/**
	 * Fetches the values for all modifiable fields from the server.
	 */
	public void initEntries() {
		// Replaces all entries, so forms see no data until loadEntries handles the reply.
		entries = new Hashtable(fieldIds.length);
		ServerConnection.getInstance().sendPfe("", fieldIds);
	}

	/**
	 * Clears the listener.
	 */
	public void clearListener() {
		listener = null;
	}

	public static void reset() {
		// The next getInstance builds a new instance whose entries stay null until initEntries
		// runs.
		instance = null;
	}

	/**
	 * Shows the verification of an entry if it is pending.
	 *
	 * @param screen the screen to display the operation dialogs on
	 */
	public void sendPendingEntry(ListScreen2 screen, int id, boolean selectProvider) {
		ProfileFieldEditor entry;

		entry = this.findEntry(id);

		if (entry == null) return;
		// Does nothing unless a verification is ready, even when called without an isPending
		// check.
		if (!entry.isVerificationReady()) return;

		entry.showVerification(screen, selectProvider);

	}

}
