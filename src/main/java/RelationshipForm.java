/**
 * Screen for editing two linked profile fields, relationship status (id 4) and looking-for (id 5),
 * each shown as a drop-down of StatusTexts labels. Stored values are index strings into those
 * label arrays: rebuilds parse them to pick a label, and Update maps the chosen labels back to
 * indexes. The form draws only after both fields are filled, and a notification for either id
 * redraws it.
 */
public class RelationshipForm extends ListScreen2 implements RoomsSettingsListener, ItemListener {

	private ProfileState formState = ProfileState.getInstance();

	private DropDownField relationshipStatusField;
	private DropDownField lookingForField;

	public RelationshipForm(ListScreen2 parent) {
		super("Edit Relationship");

		setParentScreen(parent);

		setLoading(true);

		relationshipStatusField = new DropDownField("Relationship Status");
		// Initial text comes from DeviceInfo until ProfileState values arrive and rebuildForm
		// replaces it.
		relationshipStatusField.setText(StatusTexts.relationshipStatuses[DeviceInfo.getRelationship()]);
		for (int i=0; i<StatusTexts.relationshipStatuses.length; i++) {
			relationshipStatusField.addOption(StatusTexts.relationshipStatuses[i]);
		}

		lookingForField = new DropDownField("Looking For");
		lookingForField.setText(StatusTexts.friendshipTypes[DeviceInfo.getLookingFor()]);
		for (int i=0; i<StatusTexts.friendshipTypes.length; i++) {
			lookingForField.addOption(StatusTexts.friendshipTypes[i]);
		}
	}

	public void showNotify() {
		super.showNotify();

		rebuildForm();
		formState.setListener(this);
	}

	private void rebuildForm() {
		boolean relationshipStatusEditable;
		boolean lookingForEditable;

		if (!formState.isFilled(4) || !formState.isFilled(5)) {
			return;
		}

		if (isLoading()) {
			this.setLoading(false);
		}

		// A pending verification here does not stop the build: each pending field starts its
		// dialog without provider selection, and the form is still drawn.
		if (formState.isPending(5)) {
			formState.sendPendingEntry(this, 5, false);
		}

		if (formState.isPending(4)) {
			formState.sendPendingEntry(this, 4, false);
		}

		// For example, a stored value of 2 selects relationshipStatuses[2]; each value must parse
		// as an integer within its array's range.
		relationshipStatusField.setText(StatusTexts.relationshipStatuses[Integer.parseInt(formState.getValue(4))]);
		lookingForField.setText(StatusTexts.friendshipTypes[Integer.parseInt(formState.getValue(5))]);

		relationshipStatusEditable = formState.isEditable(4);
		lookingForEditable = formState.isEditable(5);

		relationshipStatusField.setEnabled(relationshipStatusEditable);
		lookingForField.setEnabled(lookingForEditable);

		this.clear();

		appendItem(relationshipStatusField);
		appendItem(lookingForField);
		addItemWithLabel(new TextButton("Update", this), "Update");
	}

	/**
	 * A label with no match falls back to index 0, and both fields are always sent, even if only
	 * one of them changed.
	 */
	public void onItemAction(ListItem item) {
		String value;

		// map the displayed texts back to their indexes

		value = lookingForField.getText();
		int lookingFor = 0;
		for (int i=0; i<StatusTexts.friendshipTypes.length; i++) {
			if (StatusTexts.friendshipTypes[i].equals(value)) {
				lookingFor = i;
				break;
			}
		}

		value = relationshipStatusField.getText();
		int relationshipStatus = 0;
		for (int i=0; i<StatusTexts.relationshipStatuses.length; i++) {
			if (StatusTexts.relationshipStatuses[i].equals(value)) {
				relationshipStatus = i;
				break;
			}
		}

		formState.sendEntry(4, this, String.valueOf(relationshipStatus));
		formState.sendEntry(5, this, String.valueOf(lookingFor));
	}

	public void onSettingUpdated(int id) {
		if (id == 5) {
			this.rebuildForm();
		} else if (id == 4) {
			this.rebuildForm();
		}
	}

	public void onSettingRemoved(int id) {
		if (id == 5 || id == 4) {
			this.rebuildForm();
		}
	}

	public void onSettingReset(int id) {
		if (id == 5 || id == 4) {
			this.rebuildForm();
		}
	}

	public void applySetting(int id, int status, String msg) {
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

}
