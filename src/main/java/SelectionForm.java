import java.util.Hashtable;

public class SelectionForm extends ListScreen2 implements ItemListener {
	private static SelectionForm instance = new SelectionForm();

	private Hashtable buttonValues;

	public static SelectionForm getInstance() {
		if (instance == null) {
			instance = new SelectionForm();
		}

		return instance;
	}

	private SelectionForm() {
		buttonValues = new Hashtable();
	}

	protected void onShow() {
		super.onShow();
		ListScreen2 setOnBack = AppServices.getScreen().getCurrentScreen();
		if (setOnBack instanceof SelectionForm) {
			// Never return to another selection form
			setOnBack = getParentScreen();
		}

		setParentScreen(setOnBack);
	}

	public void initTitle(String title) {
		setTitle(title);
		setLoading(true);
		clear();
	}

	public void addField(String title, int value, byte type) {
		TextFieldItem field = new TextFieldItem(title, value, null, this);
		field.setLabelVisible(true);

		switch (type) {
		case 0:
			field.setTextMode();
			break;

		case 1:
			field.setPendingSubmit(true);
			break;

		case 2:
			field.setNumericMode(true);
			break;

		case 4:
			field.setPhoneMode(true);
			break;

		case 8:
			field.setEnabled(false);
			break;
		}

		appendItem(field);
		field.setParent(instance);
	}

	public void addButton(String title, String value) {
		TextButton button = new TextButton(title, this);
		appendItem(button);
		buttonValues.put(button, value);
	}

	public void showPrevious() {
		setLoading(false);
		setFocusedItem(findFirstSelectable());
	}

	public void onItemAction(ListItem item) {
		String message = (String) buttonValues.get(item);

		for (int x = 0; x < size(); x++) {
			ListItem currItem = getItem(x);
			if (currItem instanceof TextFieldItem) {
				message += "\u0001" + ((TextFieldItem) currItem).getText();
			}
		}

		ServerConnection.getInstance().sendRawC(message);
		goBack();
	}

	public static void clearInstance() {
		instance = null;
	}
}
