/**
 * Screen for editing the display name, profile field id 0. It rebuilds from ProfileState when
 * shown, then registers as ProfileState's listener, so server notifications for id 0 mark the form
 * stale and redraw it. goBack removes the listener. The text field is created once in the
 * constructor and reused on every rebuild, and Update submits its text through ProfileState.
 */
public class DisplayNameForm extends ListScreen2 implements RoomsSettingsListener, ItemListener, DateListener {

	private ProfileState formState = ProfileState.getInstance();
	private ValidatedTextField displayNameField;
	private boolean needsRebuild = true;

	public DisplayNameForm(ListScreen2 parent) {
		super("Your Display Name");

		setParentScreen(parent);

		setLoading(true);

		displayNameField = new ValidatedTextField("displayname", "Display Name", 100, null, null, this);
	}

	public void showNotify() {
		rebuildForm();
		super.showNotify();

		formState.setListener(this);
	}

	private void rebuildForm() {
		boolean editable;

		if (!needsRebuild) return;

		if (!formState.isFilled(0)) {
			return;
		}

		if (isLoading()) {
			this.setLoading(false);
		}

		if (formState.isPending(0)) {
			formState.sendPendingEntry(this, 0, true);
			return;
		}

		clear();

		setWrapNavigation(false);

		appendItem(new TextItem3("Your display name is how you appear to friends. It's recommended that you set this to your real name."));
		appendItem(new SpacerItem());


		// The reused field is refilled with the stored value on each rebuild, so any unsent edit
		// is replaced by ProfileState's value.
		displayNameField.setText(formState.getValue(0));
		editable = formState.isEditable(0);

		displayNameField.setEnabled(editable);

		displayNameField.setItemListener(this);

		appendItem(displayNameField);

		EditProfileMenu.addFieldValue(this, 0);

		appendItem(new TextButton("Update", this));

		needsRebuild = false;
	}

	public void onItemAction(ListItem item) {
		formState.sendEntry(0, this, displayNameField.getText());
	}

	public void onSettingUpdated(int id) {
		if (id == 0) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void onSettingRemoved(int id) {
		if (id == 0) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void onSettingReset(int id) {
		if (id == 0) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	/**
	 * The status is applied for any id, since the field exists from construction rather than only
	 * after a rebuild.
	 */
	public void applySetting(int id, int status, String msg) {
		displayNameField.setValue((byte) status, msg);
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

	public void onFieldChanged(DateItem item) {
		ServerConnection.getInstance().sendFv(0, item.getValue());
	}

	public void onFieldStateChanged(DateItem item, boolean checked) {
	}


}
