/*
 * Shows one list screen with a hint line and a search field, then selectable rows the server
 * supplies as strings. From each array the first two entries are skipped, and each remaining entry
 * is split on char 2 into a key and a label. With an empty query the favoured rows come first,
 * then a separator, then every row; otherwise rows whose label starts with the query are listed.
 * Picking a row stores its key as the country code and opens MobileNumberScreen.
 */
import java.util.Vector;

public class SearchScreen extends ListScreen2 implements ItemListener, ActionListener {
	protected TextFieldItem searchField;
	private String[][] items2;
	private String[][] filteredItems;
	private String lastQuery;
	private Vector matches;
	private String hintText;
	private boolean loaded;
	
	private static SearchScreen instance;
	
	public static SearchScreen getInstance() {
		if (instance == null) instance = new SearchScreen();
		return instance;
	}
	
	private SearchScreen() {
		super("Chatterbox");
		// Text keys are routed here from handleKeyEvent even when another item has focus.
		searchField = new TextFieldItem("Type to search...", 160, this, this);
		matches = new Vector();
		shortcutsEnabled = false;
		searchField.setKeepWhitespace(false);
		searchField.setSelectedIndex(26);
		searchField.setAlignment(1);
		hintText = "Where do you live?";
		reset();
		searchField.markFinished();
		setLoading(true);
		ServerConnection.getInstance().sendRegisterClientLog();
		ServerConnection.getInstance().sendRegisterDevice();
	}
	
	public void goBack() {
		/* Back button not possible here */
	}
	
	public void setItems(String[] items) {
		// The last query is reapplied, so the text typed before the rows arrived still filters
		// them.
		this.items2 = splitRows(items.length - 2, items);
		loaded = true;
		filter(lastQuery);
	}
	
	public void setFilteredItems(String[] items) {
		this.filteredItems = splitRows(items.length - 2, items);
		// The full list is shown and the loading state cleared.
		filter(null);
		loaded = true;
		setLoading(false);
	}
	
	/**
	 * Builds one row per entry from index 2 on; for example, 5 entries give 3 rows from items[2]
	 * to items[4]. An array of fewer than 2 entries gives a negative size and throws.
	 */
	private static String[][] splitRows(int length, String[] items) {
		String[][] rows = new String[length][];
		int j = 0;
		for (int i = 2; i < items.length; ++i) {
			rows[j++] = StringUtil.split(items[i], (char) 2);
		}
		return rows;
	}
	
	protected void filter(String query) {
		if (items2 == null) return;
		
		// Each call rebuilds the list from scratch, hint and field first.
		reset();
		matches.removeAllElements();
		
		if (StringUtil.isEmpty(query)) {
			// Without favoured rows an empty query leaves only the hint and field shown.
			if (filteredItems == null) return;
			if (filteredItems.length > 0) {
				for (int i = 0; i < filteredItems.length; ++i) addOption(filteredItems[i][1]);
				appendItem(new SeparatorItem());
			}
			for (int i = 0, n = items2.length; i < n; ++i) {
				addOption(items2[i][1]);
				matches.addElement(items2[i][1]);
			}
			// matches counts only main rows, so favoured rows alone still count as no result.
			if (matches.size() == 0 && searchField.getText().length() > 0) setTextContent("No results.");
			return;
		}
		
		// The query is lowercased and normalized, but each label is only lowercased before the
		// prefix test.
		String queryLower = StringUtil.normalize(query.toLowerCase());
		for (int i = 0; i < items2.length; ++i) {
			String category = items2[i][1];
			if (category.toLowerCase().startsWith(queryLower)) {
				addOption(category);
				matches.addElement(category);
			}
		}
	}
	
	private void addOption(String label) {
		appendItem(new CheckItem(label, "Select", 23, this));
	}
	
	public void handleKeyEvent(int keyCode, int type) {
		if (StringUtil.isTextKey(keyCode)) {
			focusItem(searchField);
			searchField.handleKeyDown(keyCode, type);
			return;
		}
		super.handleKeyEvent(keyCode, type);
	}
	
	public void onResult(Object source) {
	}
	
	/* Item callback */
	
	public void onItemAction(ListItem source) {
		if (source == searchField) {
			// Pressing the field with exactly one match acts on the item right after the field, as
			// if it were picked.
			if (matches.size() == 1) {
				ListItem options = getItem(indexOfItem(searchField) + 1);
				if (options != null) {
					focusItem(options);
					onItemAction(options);
				}
			}
			return;
		}
		// Takes the key of the first row whose label equals the item's text; null when none does.
		String countryCode = findKeyByValue(items2, source.getText());
		DeviceInfo.setCountryCode(countryCode);
		Settings.setCc(countryCode);
		MobileNumberScreen.getInstance().showScreen();
	}
	
	public String findKeyByValue(String[][] options, String label) {
		for (int i = 0; i < options.length; ++i) {
			if (options[i][1].equals(label)) return options[i][0];
		}
		return null;
	}
	
	public void onResultMessage(Object source, String query) {
		// query must not be null; an unchanged query skips the rebuild.
		if (query.equals(this.lastQuery)) return;
		this.lastQuery = query;
		filter(query);
	}
	
	protected void onShow() {
		clearSearch();
	}
	
	protected void clearSearch() {
		searchField.clear();
		filter(null);
	}
	
	private void reset() {
		clear();
		addTextLines(hintText);
		appendItem(searchField);
		focusItem(searchField);
	}
	
	public boolean isLoaded() {
		return loaded;
	}
}
