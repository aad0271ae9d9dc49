/**
 * Rooms settings form: edits the nick shown in chat rooms, profile field 13.
 */
public class EditRoomsSettingsScreen extends ListScreen2 implements RoomsSettingsListener, ItemListener, DateListener {

	private ProfileState formState = ProfileState.getInstance();
	private ValidatedTextField roomsNickField;
	/**
	 * The three listener callbacks set this for field 13, and a complete build clears it, so a
	 * repeated showNotify keeps the built form and its typed text.
	 */
	private boolean needsRebuild = true;

	public EditRoomsSettingsScreen(ListScreen2 parent) {
		super("Rooms Settings");

		setParentScreen(parent);

		// The loading state stays until ProfileState has field 13 filled, because rebuildForm
		// returns early before then.
		setLoading(true);

		roomsNickField = new ValidatedTextField("roomsnick", "Rooms Nick", 25, null, null, this);
	}

	public void showNotify() {
		rebuildForm();
		super.showNotify();

		// The listener is registered after the first build attempt, and goBack clears it again.
		formState.setListener(this);
	}

	private void rebuildForm() {
		if (!needsRebuild) return;

		if (!formState.isFilled(13)) {
			return;
		}

		if (isLoading()) {
			this.setLoading(false);
		}

		// A pending entry is sent again instead of building the form, and needsRebuild stays true
		// so a later call can still build it.
		if (formState.isPending(13)) {
			formState.sendPendingEntry(this, 13, true);
			return;
		}

		clear();

		setWrapNavigation(false);

		appendItem(new TextItem3("Your rooms nick is how you appear to others in chat rooms."));
		appendItem(new SpacerItem());

		roomsNickField.setText(formState.getValue(13));
		roomsNickField.setEnabled(formState.isEditable(13));
		roomsNickField.setItemListener(this);
		appendItem(roomsNickField);

		EditProfileMenu.addFieldValue(this, 13);

		appendItem(new TextButton("Update", this));

		needsRebuild = false;
	}

	public void onItemAction(ListItem item) {
		// The Update button and the field both report here, and either one sends the field's
		// current text as the new value of field 13.
		formState.sendEntry(13, this, roomsNickField.getText());
	}

	public void onSettingUpdated(int id) {
		if (id == 13) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void onSettingRemoved(int id) {
		if (id == 13) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void onSettingReset(int id) {
		if (id == 13) {
			needsRebuild = true;
			rebuildForm();
		}
	}

	public void applySetting(int id, int status, String msg) {
		roomsNickField.setValue((byte) status, msg);
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

	public void onFieldChanged(DateItem item) {
		// Sends the date item's value for field 13 straight to the server connection, not through
		// ProfileState.
		ServerConnection.getInstance().sendFv(13, item.getValue());
	}

	public void onFieldStateChanged(DateItem item, boolean checked) {
	}
}
