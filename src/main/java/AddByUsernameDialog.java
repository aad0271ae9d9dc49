/**
 * Builds and shows a form for adding a friend by username, mobile number or id, with an optional
 * group picker, and sends the request to the server. open rebuilds the item list on every call. It
 * stores the search mode and the addByMobile flag, which onItemAction later passes to sendRa.
 * setGroup may be called before open to preselect a group, because open keeps the dropdown's
 * current text through the rebuild.
 */
public class AddByUsernameDialog extends ListScreen2 implements ItemListener {
   private TextFieldItem usernameField = new TextFieldItem("Username:", 200, null, this);
   private TextButton addButton = new TextButton("Add Friend", this);
   private DropDownField groupChoice = new DropDownField("Group");
   private int searchMode;
   private boolean addByMobile;

   public AddByUsernameDialog() {
      super("Add Friend");
      this.usernameField.setLabelVisible(true);
   }

   public void setGroup(String groupName) {
      this.groupChoice.setText(groupName);
   }

   /**
    * Mode 0 and mode 1 take their label from labels, and any other mode uses "Id:". A null id
    * shows an empty field.
    */
   public void open(int mode, String id, String displayName, boolean editable, boolean addByMobile, ListScreen2 parent) {
      this.searchMode = mode;
      this.addByMobile = addByMobile;
      this.setParentScreen(parent);
      this.clear();
      String[] labels = new String[]{"Username:", "Mobile Number"};
      if(mode != 0 && mode != 1) {
         this.usernameField.setLabel("Id:");
      } else {
         this.usernameField.setLabel(labels[mode]);
      }

      if(id == null) {
         this.usernameField.setText("");
      } else {
         this.usernameField.setText(id);
      }

      this.usernameField.setEnabled(editable);
      this.appendItem(this.usernameField);
      if(id != null && displayName == null) {
         int at = id.indexOf(64);
         if(at != -1) {
            id.substring(0, at);
         }
      }

      // The current text is read before clearOptions and written back afterwards, so a group set
      // through setGroup survives the rebuild of the options.
      String preselected = this.groupChoice.getText();
      this.groupChoice.clearOptions();
      this.groupChoice.setText(preselected);

      for(int i = 0; i < FriendGroup.size(); ++i) {
         // The Friend Requests group, compared ignoring case, is never offered as a target.
         if(!StringUtil.equalsIgnoreCase(FriendGroup.getGroup(i).getName(), "Friend Requests")) {
            this.groupChoice.addOption(FriendGroup.getGroup(i).getName());
         }
      }

      // When the dropdown reports no selection, it falls back to Friends.
      if(!this.groupChoice.hasSelection()) {
         this.groupChoice.setText("Friends");
      }

      // The picker is shown only when more than one group exists. Its text is sent either way.
      if(FriendGroup.size() > 1) {
         this.appendItem(this.groupChoice);
      }

      this.appendItem(this.addButton);
      this.setFocusedItem(0);
      this.showScreen();
   }

   public void onItemAction(ListItem item) {
      String id = this.usernameField.getText();
      if(!StringUtil.isBlank(id)) {
         // In mode 0 the text is normalized as a phone number with the device's chat code before
         // the lookup and the send.
         if(this.searchMode == 0) {
            id = StringUtil.normalizePhone(id, DeviceInfo.getChatCode());
         }

         ContactEntry existing = ContactEntry.getBuddy(id);
         // A temporary entry under the same id is dropped before the request goes out.
         if(existing != null && existing.isTemporary()) {
            ContactEntry.remove(id);
         }

         ServerConnection.getInstance().sendRa(id, "", this.groupChoice.getText(), this.searchMode, this.addByMobile);
      }

      // The contacts form is shown whether or not anything was sent.
      Ads.contactsForm.showScreen();
   }
}
