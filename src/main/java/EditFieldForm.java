/**
 * Edits a display name in a form with a label, a spacer, a ValidatedTextField registered with
 * StatusTicker, and a save button. Each field change sends the value through sendFv. Status
 * reported to applySetting is shown on the field, and save is enabled only for status 1, after
 * which screen command 64 is sent. Saving sends sendPfu, stores the name in DeviceInfo and goes
 * back; goBack also clears the ProfileState listener set by the constructor. onResult and
 * onResultMessage disable save. The left soft-key label follows focus: "Edit" on the field, the
 * button's text on the button.
 */
public class EditFieldForm extends ListScreen2 implements RoomsSettingsListener, ItemListener, ActionListener, DateListener {
	private ProfileState settings = ProfileState.getInstance();
	private ValidatedTextField displayNameField;
	private TextButton saveButton;

	public EditFieldForm(String title, String initText, String label, String btnLabel) {
		super(title);
		setWrapNavigation(false);
		appendItem(new TextItem3(label));
		appendItem(new SpacerItem());
		displayNameField = new ValidatedTextField("displayname", "Display Name", 100, this, null, this);
		displayNameField.setLabelVisible(false);
		displayNameField.setText(initText);
		StatusTicker.addTicker(displayNameField);
		appendItem(displayNameField);
		saveButton = new TextButton(btnLabel, this);
		appendItem(saveButton);
		settings.setListener(this);
		setParentScreen(Ads.currentForm);
	}

	protected boolean isDismissable() {
		return false;
	}

	public void onItemAction(ListItem item) {
		ServerConnection.getInstance().sendPfu(0, displayNameField.getText());
		DeviceInfo.setFullName(displayNameField.getText());
		goBack();
	}

	public void onSettingUpdated(int settingId) {
	}

	public void onSettingRemoved(int settingId) {
	}

	public void applySetting(int settingId, int status, String rejectText) {
		displayNameField.setValue((byte) status, rejectText);
		switch (status) {
		case 1:
			saveButton.setEnabled(true);
			break;

		default:
			saveButton.setEnabled(false);
			break;
		}

		AppServices.getScreen().sendCommand(64);
	}

	public void onSettingReset(int settingId) {
	}

	public String getLeftLabel() {
		String left = "";
		if ((displayNameField != null) && displayNameField.isFocused()) {
			left = "Edit";
		}
		if ((saveButton != null) && saveButton.isFocused()) {
			left = saveButton.getText();
		}
		return left;
	}

	public String getRightLabel() {
		return "Cancel";
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

	public void onFieldChanged(DateItem field) {
		ServerConnection.getInstance().sendFv(0, field.getValue());
	}

	public void onFieldStateChanged(DateItem field, boolean isValid) {
	}

	public void onResultMessage(Object field, String errorMessage) {
		if (saveButton != null) {
			saveButton.setEnabled(false);
		}
	}

	public void onResult(Object field) {
		if (saveButton != null) {
			saveButton.setEnabled(false);
		}
	}
}
