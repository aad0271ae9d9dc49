/**
 * A menu screen that offers ways to add friends: from the phone book, by mobile number, by
 * username, or by meeting someone. open fetches a cached form or builds one, binds it to the
 * calling screen and resets the username dialog's group. setTitle2 appends the choice rows.
 * onItemAction sends each row to its own dialog or screen and passes any other item to the
 * PathMenu base.
 */
public class AddFriendsForm extends PathMenu {

    public AddByUsernameDialog picker;
    public AddByMobileDialog mobileForm = new AddByMobileDialog();
    private CheckItem phonebookItem;
    private CheckItem mobileItem;
    private CheckItem usernameItem;
    private CheckItem meetItem;

    private AddFriendsForm(ListScreen2 parent) {
        super("Add Friends", "gateways_addlist", "gateways_addlist", parent);
        picker = new AddByUsernameDialog();
        phonebookItem = new CheckItem("From Phonebook", "Select", ContactEntry.getIconId(0), this);
        mobileItem = new CheckItem("By Mobile Number", "Select", ContactEntry.getIconId(0), this);
        usernameItem = new CheckItem("By Username", "Select", ContactEntry.getIconId(0), this);
        meetItem = new CheckItem("Meet Someone", "Select", 25, this);
    }

    public static AddFriendsForm open(ListScreen2 parent) {
        // A new form is built only when the registry lookup returns null; the parent screen and
        // the dialog group are reset on every call either way.
        AddFriendsForm form = (AddFriendsForm) registry.get(separator + "gateways_addlist");
        if (form == null) {
            form = new AddFriendsForm(parent);
        }
        form.setParentScreen(parent);
        form.picker.setGroup("Please Select");
        return form;
    }

    public void setTitle2(String title) {
        super.setTitle2("Add friends on ChatHub:");
        // The phone book row is added only on platforms that report touch support, so keypad
        // devices see three rows.
        if (AppServices.getPlatform().supportsTouch()) {
            appendItem(phonebookItem);
        }
        appendItem(mobileItem);
        appendItem(usernameItem);
        appendItem(meetItem);
    }

    public void onItemAction(ListItem item) {
        if (item == phonebookItem) {
            AddFriendsScreen.getInstance().show(this);
        } else if (item == mobileItem) {
            mobileForm.showWith(null, this);
        } else if (item == usernameItem) {
            picker.open(0, null, null, true, true, this);
        } else if (item == meetItem) {
            ChatRoom.refreshChat();
        } else {
            super.onItemAction(item);
        }
    }

    protected void onFileSelected(FileItem fi) {
        super.onFileSelected(fi);
        refresh();
    }
}
