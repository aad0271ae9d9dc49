/**
 * Location search form that allows the user to search for and update their location.
 */
public class LocationSearchForm extends ListScreen2 implements RoomsSettingsListener, ItemListener, ResponseCallback, ActionListener {

	/**
	 * This form is passed in as both listeners; the same field object is appended again on each
	 * rebuild, so it keeps its state across redraws.
	 */
	protected TextFieldItem searchField = new TextFieldItem("Type to search...", 160, this, this);
	private ProfileState formState = ProfileState.getInstance();

	public LocationSearchForm(ListScreen2 parent) {
		super("Your Location");
		setParentScreen(parent);
		setLoading(true);
		setCommandLabel("Update");
	}

	public void showNotify() {
		super.showNotify();

		rebuildList();
		formState.setListener(this);
	}

	/**
	 * The row's displayed text is mapped back through ResponseTable to its stored form, which is
	 * then sent as field 7.
	 */
	public void onItemAction(ListItem item) {
		String location = item.getText();
		String translatedLocation = ResponseTable.translateBackward(location);
		formState.sendEntry(7, this, translatedLocation);
	}

	/**
	 * Text keys are sent to the search field even while a result row has focus, so typing anywhere
	 * edits the search; other keys use the default list handling.
	 */
	public void handleKeyEvent(int keyCode, int keyAction) {
		if (StringUtil.isTextKey(keyCode)) {
			this.focusItem(searchField);
			searchField.handleKeyDown(keyCode, keyAction);
		} else {
			super.handleKeyEvent(keyCode, keyAction);
		}
	}

	private void rebuildList() {
		if (!formState.isFilled(7)) {
			return;
		}

		if (isLoading()) {
			this.setLoading(false);
		}

		if (formState.isPending(7)) {
			formState.sendPendingEntry(this, 7, true);
			return;
		}

		String[] keys;

		clear();

		appendItem(new TextItem3("Search for your closest town or city."));
		EditProfileMenu.addFieldValue(this, 7);
		appendItem(searchField);

		// With no results, only the prompt, the current value and the search box are shown.
		if (ResponseTable.isEmpty()) return;

		keys = ResponseTable.getKeys();

		for (int i=0; i<keys.length; i++) {
			// Each result key becomes a selectable row, and choosing one calls onItemAction.
			appendItem(new CheckItem(keys[i], "Select", 23, this));
		}
	}

	public void onSettingUpdated(int id) {
		if (id == 7) {
			rebuildList();
		}
	}

	public void onSettingRemoved(int id) {
		if (id == 7) {
			rebuildList();
		}
	}

	public void onSettingReset(int id) {
		if (id == 7) {
			rebuildList();
		}
	}

	public void applySetting(int id, int value, String text) {
	}

	/**
	 * Every parsed reply rebuilds the list, so each new search replaces the shown results.
	 */
	public void onResponseParsed() {
		rebuildList();
	}

	public void goBack() {
		super.goBack();
		ProfileState.getInstance().clearListener();
	}

	/**
	 * Registers for the reply under the typed text and sends that text as both arguments of the
	 * search request; the results arrive through onResponseParsed.
	 */
	public void onResultMessage(Object src, String command) {
		ResponseTable.expect(command, this);
		ServerConnection.getInstance().sendPfcilgEntry(command, command);
	}

	public void onResult(Object src) {
	}

}
