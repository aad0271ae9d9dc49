public class AddFriendsScreen extends ListScreen2 implements ItemListener, CommandTarget {

    private static AddFriendsScreen instance = null;
    private TextButton submitCommand = new TextButton("Submit", this);

    public static AddFriendsScreen getInstance() {
        if (instance == null) {
            instance = new AddFriendsScreen();
        }
        return instance;
    }

    private AddFriendsScreen() {
        super("Add Friends");
    }

    public void show(ListScreen2 parentScreen) {
        clear();
        setLoading(true);
        setParentScreen(AppServices.getScreen().getCurrentScreen());

        AppServices.hasContacts();
        if (AppServices.getContactCount() == 0) {
            AppServices.getScreen().showScreen(parentScreen);
            ListScreen2.showMessage("Add Friend",
                    "Chatly was unable to find any friends on your SIM or Phone. Please try add a friend by mobile number instead."
            );
            return;
        }

        TextItem2.create("Select some friends from your phonebook who you would like to add/invite:", this);
        int num = AppServices.getContactCount();
        for (int a = 0; a < num; a++) {
            CheckBox item = new CheckBox(AppServices.getContactName(a));
            item.addMenuLabel("Submit");
            appendItem(item);
        }

        appendItem(submitCommand);

        setLoading(false);
        super.showScreen();
    }

    public void onItemAction(ListItem item) {
        if (item == submitCommand) {
            StringBuffer command = new StringBuffer("UIP");
            for (int i = 0; i < size(); i++) {
                ListItem child = getItem(i);
                if ((child instanceof CheckBox) && ((CheckBox) child).isChecked()) {
                    command.append("\u0001");
                    command.append(child.getText());
                    command.append('\u0003');
                    if (AppServices.getPlatform().sendsContactNumbers()) {
                        String number = AppServices.translate(child.getText());
                        command.append(number);
                    }
                }
            }

            ServerConnection.getInstance().sendRawD(command.toString());
            AppServices.getScreen().notifyMain();
        }
    }

    public void handleCommand(String command) {
        onSelect();
    }

    public void onSelect() {
        onItemAction(submitCommand);
    }

    public void hideNotify() {
        AppServices.clearContacts();
    }
}
