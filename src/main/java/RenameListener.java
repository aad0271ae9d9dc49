/**
 * An item listener for the Move Friend list. The tapped item's text is taken as the target group
 * name and set on the contact. The contacts form is then rebuilt, shown and focused on the
 * contact's row.
 */
class RenameListener implements ItemListener {
   private final ChatRoom2 contact;

   RenameListener(ChatRoom2 contact) {
      this.contact = contact;
   }

   public void onItemAction(ListItem item) {
      this.contact.setGroupName(item.getText(), true);
      Ads.contactsForm.rebuild();
      AppServices.getScreen().showScreen(Ads.contactsForm);
      Ads.contactsForm.focusItem(this.contact.getView());
   }
}
