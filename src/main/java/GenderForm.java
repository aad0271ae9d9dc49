/**
 * Screen for editing gender, profile field id 2, using a drop-down whose two options store the
 * codes F and M. There is no rebuild flag, so every id-2 notification from ProfileState redraws
 * the form. Showing the screen rebuilds it and registers it as the state's listener.
 */
public class GenderForm extends ListScreen2 implements RoomsSettingsListener, ItemListener {

	private ProfileState formState = ProfileState.getInstance();

	private DropDownField genderField;

	public GenderForm(ListScreen2 parent) {
		super("Edit Profile");

		setParentScreen(parent);

		setLoading(true);

		genderField = DropDownField.withValues(null);
		genderField.addOption("Female", "F");
		genderField.addOption("Male", "M");
	}

	public void showNotify() {
		super.showNotify();
		this.rebuildForm();
		formState.setListener(this);
	}

	private void rebuildForm() {
		boolean genderEditable;

		if (!formState.isFilled(2)) {
			return;
		}

		if (isLoading()) {
			this.setLoading(false);
		}

		if (formState.isPending(2)) {
			formState.sendPendingEntry(this, 2, true);
			return;
		}

		genderEditable = formState.isEditable(2);

		// Any stored value other than F, including null, is shown as Male; for example, a value of
		// M or an empty string both display Male.
		genderField.setText("F".equals(formState.getValue(2)) ? "Female" : "Male");
		genderField.setEnabled(genderEditable);

		clear();
		appendItem(new TextItem3("Your Gender"));
		appendItem(genderField);
		EditProfileMenu.addFieldValue(this, 2);
		appendItem(new TextButton("Update", this));
	}

	public void onSettingUpdated(int id) {
		if (id == 2) {
			this.rebuildForm();
		}
	}

	public void onSettingRemoved(int id) {
		if (id == 2) {
			this.rebuildForm();
		}
	}

	public void onSettingReset(int id) {
		if (id == 2) {
			this.rebuildForm();
		}
	}

	public void applySetting(int id, int status, String msg) {
	}

	public void onItemAction(ListItem item) {
		formState.sendEntry(2, this, genderField.getSelectedValue());
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

}
