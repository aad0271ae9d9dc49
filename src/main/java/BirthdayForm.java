/**
 * Screen for editing the birthday, profile field id 3 in ProfileState. Each time it is shown, it
 * builds its items once that entry is filled. It then registers as ProfileState's single listener,
 * so server notifications for id 3 force a rebuild, and goBack clears that listener. Update
 * submits the picker's value through ProfileState, while picker changes go to the server directly.
 */
public class BirthdayForm extends ListScreen2 implements RoomsSettingsListener, ItemListener, DateListener {

	private DatePicker birthdayField;
	private ProfileState formState = ProfileState.getInstance();
	/**
	 * Set again by each id-3 notification so the next rebuild redraws; cleared only after a full
	 * build completes.
	 */
	private boolean needsRebuild = true;

	public BirthdayForm(ListScreen2 parent) {
		super("Edit Birthday");
		setParentScreen(parent);
		setLoading(true);
	}

	public void showNotify() {
		super.showNotify();

		rebuildForm();
		formState.setListener(this);
	}

	private void rebuildForm() {
		boolean editable;

		if (!needsRebuild) return;

		if (!formState.isFilled(3)) {
			return;
		}

		if (isLoading()) {
			this.setLoading(false);
		}

		// A pending entry hands control to ProfileState's verification dialog instead of drawing,
		// and needsRebuild stays set for the next call.
		if (formState.isPending(3)) {
			formState.sendPendingEntry(this, 3, true);
			return;
		}

		editable = formState.isEditable(3);

		birthdayField = new DatePicker("birthday", this);
		birthdayField.setValue(formState.getValue(3));
		birthdayField.setEnabled(editable);

		clear();
		appendItem(new TextItem3("Change Your Date Of Birth:"));
		appendItem(birthdayField);
		EditProfileMenu.addFieldValue(this, 3);
		appendItem(new TextButton("Update", this));

		needsRebuild = false;
	}

	/**
	 * Each picker change is sent straight to the server as field 3, separately from the Update
	 * path through ProfileState.
	 */
	public void onFieldChanged(DateItem item) {
		ServerConnection.getInstance().sendFv(3, item.getValue());
	}

	public void onFieldStateChanged(DateItem item, boolean checked) {

	}

	public void applySetting(int id, int status, String msg) {
		if (birthdayField != null) {
			birthdayField.setValue((byte) status, msg);
		}
	}

	public void onSettingUpdated(int id) {
		if (id == 3) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void onSettingRemoved(int id) {
		if (id == 3) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void onSettingReset(int id) {
		if (id == 3) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void onItemAction(ListItem item) {
		if (birthdayField.isValid()) {
			formState.sendEntry(3, this, birthdayField.getValue());
		}
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

}
