/**
 * Builds an abuse-report menu with reason items between separators, then shows it as a dialog and
 * remembers which screen was current. Picking a reason passes its id to the listener with code 3
 * and a null second value. The reason matching otherReasonId instead opens a TextEditor, and
 * ReportReasonCallback later sends that id together with the typed text.
 */
public final class ReportAbuseScreen implements ItemListener {

   private final ActionMenu menu;
   private ListScreen2 previousScreen;
   private int otherReasonId = -1;
   private ValueCallback listener;

   public ReportAbuseScreen(String message) {
      super();
      this.menu = new ActionMenu("Report Abuse", message, -1, "Cancel");
      this.menu.appendItem(new SeparatorItem(true));
   }

   public void addReason(String label, int reasonId) {
      CheckItem item = new CheckItem(label, -1, this);
      // The reason id rides on the item as Integer user data and is read back in onItemAction.
      item.setUserData(new Integer(reasonId));
      item.setAlignment(2);
      this.menu.appendItem(item);
   }

   /**
    * Call this after every addReason, since the closing separator and text go below the reasons;
    * it also sets the listener that item actions depend on.
    */
   public void show(String text, int otherReasonId, ValueCallback listener) {
      this.menu.appendItem(new SeparatorItem(true));
      this.menu.addTextLines(text);
      this.otherReasonId = otherReasonId;
      this.listener = listener;
      this.previousScreen = AppServices.getScreen().getCurrentScreen();
      ListScreen2.showDialog(this.menu);
   }

   public void onItemAction(ListItem item) {
      if(!(item instanceof CheckItem)) {
         return;
      }

      int reasonId = ((Integer)((CheckItem)item).getUserData()).intValue();
      if(reasonId == this.otherReasonId) {
         // the "other" reason asks the user for a free-text description first
         ReportReasonCallback callback = new ReportReasonCallback(this);
         TextEditor editor = new TextEditor(false);
         // The editor returns to the screen that was current when show ran, and input is capped at
         // 50 characters.
         editor.show("Reason", callback, this.previousScreen, 50);
      } else {
         Object[] values = new Object[]{new Integer(reasonId), null};
         this.listener.accept(this, 3, values);
      }
   }

   static int getOtherReasonId(ReportAbuseScreen screen) {
      return screen.otherReasonId;
   }

   static ValueCallback getListener(ReportAbuseScreen screen) {
      return screen.listener;
   }

}
