import java.util.Vector;

/**
 * Emoticon picker for the native text box. It shows the emoticon grid over an empty screen and
 * reports the pick to its ResponseHandler: values[0] is the text to insert and values[1] the
 * encoded token of a pack emoticon (null for a built-in one, which Send encodes itself). Back or
 * an empty pick reports onError.
 */
public class SmileyPickerScreen extends ListScreen2 implements ActionListener {

	private ResponseHandler callback;

	private ItemMenu menu;

	public SmileyPickerScreen() {
		super("Smileys");
	}

	public void setCallback(ResponseHandler callback) {
		this.callback = callback;
		// The menu must exist before showScreen, since showNotify installs it as the overlay.
		reload();
		showScreen();
	}

	/**
	 * Builds the grid again from the current emoticon list, e.g. after a pack was bought.
	 */
	public void reload() {
		menu = new ItemMenu(this);
	}

	/**
	 * Selects the last entry, "Add emos".
	 */
	public void selectLast() {
		menu.scrollToEnd();
	}

	public void showNotify() {
		super.showNotify();
		// Installed after super.showNotify on every show.
		ListScreen2.setOverlay(menu);
	}

	public void goBack() {
		// Back does not leave the screen itself; the callback, set through setCallback, decides.
		callback.onError(this);
	}

	public void onResultMessage(Object source, String text) {
		if (text.length() == 0) {
			callback.onError(this);
			return;
		}

		// The token is char 5 followed by "a.b."; trim drops the char 5.
		String key = text.trim();
		String display = (String) EmoticonGrid.keyToText.get(key);
		// A built-in emoticon gives a null token; only pack emoticons are looked up among the
		// PhotoItems.
		if (display != null) {
			callback.onResponse(this, new String[] {display, null});
			return;
		}

		Vector items = EmoticonGrid.getItems();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof PhotoItem && key.equals(((PhotoItem) item).getKey())) {
				callback.onResponse(this, new String[] {((PhotoItem) item).getText(), text});
				return;
			}
		}
		// A key found nowhere counts as an empty pick.
		callback.onError(this);
	}

	public void onResult(Object source) {
		// A result without text is treated like Back.
		callback.onError(this);
	}
}
