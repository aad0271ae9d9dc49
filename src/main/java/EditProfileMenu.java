/*
 * Builds a menu of editable profile sections, each a CheckItem that reports clicks back to this
 * screen. A click opens the matching form with this screen as its parent, except the mobile number
 * entry, which passes a web request to the app host. Each time the menu is shown it clears and
 * reinitialises the shared ProfileState, and leaving through goBack resets that state.
 */
import java.io.IOException;

public class EditProfileMenu extends ListScreen2 implements ItemListener {

	private CheckItem displayNameItem;
	private CheckItem locationItem;
	private CheckItem birthdayItem;
	private CheckItem genderItem;
	private CheckItem relationshipItem;
	private CheckItem roomsItem;
	private CheckItem mobileItem;

	public EditProfileMenu(ListScreen2 parent) {
		super("Edit Profile");

		appendItem(new TextItem3("Select what you would like to change:"));

		// Each item is kept in a field so onItemAction can recognise the clicked item by
		// reference.
		displayNameItem = new CheckItem("Your Display Name", "Edit", 23, this);
		appendItem(displayNameItem);

		locationItem = new CheckItem("Your Location", "Edit", 23, this);
		appendItem(locationItem);

		birthdayItem = new CheckItem("Your Birthday", "Edit", 23, this);
		appendItem(birthdayItem);

		genderItem = new CheckItem("Your Gender", "Edit", 23, this);
		appendItem(genderItem);

		relationshipItem = new CheckItem("Your Relationship Status", "Edit", 23, this);
		appendItem(relationshipItem);

		appendItem(new SeparatorItem());

		roomsItem = new CheckItem("Your Rooms Settings", "Edit", 23, this);
		appendItem(roomsItem);

		appendItem(new SeparatorItem());

		mobileItem = new CheckItem("Your Mobile Number", "Change", 23, this);
		appendItem(mobileItem);

		this.setParentScreen(parent);
	}

	public void showNotify() {
		// Runs on every show, including a return from a child form, so the shared state is
		// re-prepared each time.
		ProfileState.getInstance().clearListener();
		ProfileState.getInstance().initEntries();
	}

	public void onItemAction(ListItem item) {
		// Items are matched by identity, and an item matching none of the fields does nothing.
		if (item == displayNameItem) {
			new DisplayNameForm(this).showScreen();
		} else if (item == locationItem) {
			// When ProfileState reports field 6 applicable, the direct location form opens;
			// otherwise the search form opens.
			if (ProfileState.getInstance().isApplicable(6)) {
				new LocationForm(this).showScreen();
			} else {
				new LocationSearchForm(this).showScreen();
			}
		} else if (item == birthdayItem) {
			new BirthdayForm(this).showScreen();
		} else if (item == genderItem) {
			new GenderForm(this).showScreen();
		} else if (item == roomsItem) {
			new EditRoomsSettingsScreen(this).showScreen();
		} else if (item == relationshipItem) {
			new RelationshipForm(this).showScreen();
		} else if (item == mobileItem) {
			try {
				String password = DeviceInfo.getPassword();
				// The password is URL-encoded before it goes into the query string, while the
				// username is appended unencoded.
				password = StringUtil.encodeUrl(password);
				String url = "https://m.chatter.example/changeNumber.php?user=" + DeviceInfo.getUsername() + "&pass=" + password + "&plat=0";
				AppServices.getAppHost().platformRequest(url);
			} catch (IOException e) {
				ListScreen2.showMessage("Error", "There was an error when trying to change your number. Please visit: http://m.chatter.example");
			}
		}
	}

	public static final void addFieldValue(ListScreen2 screen, int field) {
		final String displayValue = ProfileState.getInstance().getDisplayValue(field);

		// Fields without a display value add nothing to the screen.
		if (displayValue == null) return;

		screen.appendItem(new TextItem3(ThemeManager.smallStyle, displayValue, ThemeManager.getToolbarIconColor()));
	}

	public void goBack() {
		super.goBack();
		// ProfileState is reset only after the parent's back handling has run.
		ProfileState.reset();
	}

}
