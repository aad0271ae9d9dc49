/**
 * An item listener that opens the add-group dialog for the ChatRoom2 it was built with, through
 * ChatRoom2.triggerAddGroup.
 */
class AddGroupListener implements ItemListener {
   private final ChatRoom2 contact;

   AddGroupListener(ChatRoom2 contact) {
      this.contact = contact;
   }

   public void onItemAction(ListItem item) {
      ChatRoom2.triggerAddGroup(this.contact);
   }
}
