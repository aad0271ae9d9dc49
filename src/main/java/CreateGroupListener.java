/**
 * Handles the Add button of the add-group dialog. Line breaks in the entered text become spaces
 * and the result is trimmed. A blank result or an existing group name shows an error. A valid name
 * creates the group, moves the contact into it with setGroupName, and then rebuilds and shows the
 * contacts form.
 */
class CreateGroupListener implements ItemListener {
   private final TextFieldItem groupNameField;
   private final ChatRoom2 contact;

   CreateGroupListener(ChatRoom2 contact, TextFieldItem groupNameField) {
      this.contact = contact;
      this.groupNameField = groupNameField;
   }

   public void onItemAction(ListItem item) {
      String groupName = StringUtil.replace(this.groupNameField.getText(), "\n", " ").trim();
      if(StringUtil.isBlank(groupName)) {
         ListScreen2.showMessage("Error", "Fields cannot be blank.");
      } else if(FriendGroup.containsName(groupName)) {
         ListScreen2.showMessage("Error", "Group already exists.");
      } else {
         FriendGroup.getOrCreate(groupName);
         this.contact.setGroupName(groupName, true);
         Ads.contactsForm.rebuild();
         AppServices.getScreen().showScreen(Ads.contactsForm);
      }
   }
}
