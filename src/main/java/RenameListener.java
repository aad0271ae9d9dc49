/**
 * Moves the contact into the group named by the chosen item, then rebuilds the main list and
 * focuses the contact there.
 */
class RenameListener implements ItemListener {
   private final ChatRoom2 contact;

   RenameListener(ChatRoom2 contact) {
      this.contact = contact;
   }

   public void onItemAction(UiItem item) {
      this.contact.setGroupName(item.getText(), true);
      Ads.mainScreen.rebuild();
      ScreenManager.getInstance().show(Ads.mainScreen);
      Ads.mainScreen.focusItem(this.contact.getView());
   }
}
