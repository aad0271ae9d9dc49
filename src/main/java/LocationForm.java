/**
 * Location form that allows the user to update their location by picking from a dropdown list.
 */
public class LocationForm extends ListScreen2 implements RoomsSettingsListener, ItemListener, ResponseCallback {

	private DropDownField locationField;
	private ProfileState formState = ProfileState.getInstance();

	public LocationForm(ListScreen2 parent) {
		super("Your Location");
		setParentScreen(parent);
		setLoading(true);

		// The location table is requested only when none is held yet; this form is registered for
		// the reply, and onResponseParsed rebuilds once it is parsed.
		if (!ResponseTable.hasData()) {
			ResponseTable.expect("", this);
			ServerConnection.getInstance().sendRegisterSlg("");
		}

		setCommandLabel("Update");
	}

	public void showNotify() {
		super.showNotify();

		rebuildForm();
		formState.setListener(this);
	}

	public void onItemAction(ListItem item) {
		// Submits as field 6 the value paired with the displayed key of the selected option, not
		// the label text itself.
		formState.sendEntry(6, this, locationField.getSelectedValue());
	}

	private void rebuildForm() {
		// Drawing needs both the location table and a filled field 6; whichever arrives later
		// triggers the rebuild through onResponseParsed or a setting notification.
		if (!ResponseTable.hasData()) return;

		if (!formState.isFilled(6)) {
			return;
		}

		if (isLoading()) {
			this.setLoading(false);
		}

		if (formState.isPending(6)) {
			formState.sendPendingEntry(this, 6, true);
			return;
		}

		this.clear();

		String[] keys;
		String[] values;

		keys = ResponseTable.getKeys();
		values = ResponseTable.getValues();

		// A new drop-down is made on every rebuild, so onItemAction reads the selection from the
		// most recent build.
		locationField = new DropDownField();

		if (ResponseTable.isEmpty()) {
			locationField.setEnabled(false);
		} else {
			for (int i=0; i<keys.length; i++) {
				locationField.addOption(keys[i], values[i]);
			}

			// The stored value is translated forward through the table into option text before it
			// is selected.
			String location = ResponseTable.translateForward(formState.getValue(6));
			locationField.setText(location);
		}

		boolean locationEditable = formState.isEditable(6);
		locationField.setEnabled(locationEditable);

		appendItem(new TextItem3("Change Your Location:"));
		appendItem(locationField);
		EditProfileMenu.addFieldValue(this, 6);
		appendItem(new TextButton("Update", this));
	}

	public void onSettingUpdated(int id) {
		if (id == 6) {
			this.rebuildForm();
		}
	}

	public void onSettingRemoved(int id) {
		if (id == 6) {
			this.rebuildForm();
		}
	}

	public void onSettingReset(int id) {
		if (id == 6) {
			this.rebuildForm();
		}
	}

	public void applySetting(int id, int status, String msg) {
	}

	/**
	 * Rebuilds only while still loading; once the form has been drawn, later parsed replies leave
	 * it as it is.
	 */
	public void onResponseParsed() {
		if (this.isLoading()) {
			this.rebuildForm();
		}
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

}
