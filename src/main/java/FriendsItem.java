/**
 * A "Friends" header row with two states: icon 9 with "Hide" means expanded, and icon 8 with
 * "Show" means collapsed. A resize event flips the state and repaints. Focus routes commands to
 * the listener.
 */
public class FriendsItem extends TextItem {
   private CommandTarget listener;

   public FriendsItem(CommandTarget listener) {
      super("Friends", (byte)9);
      this.listener = listener;
      this.label = "Hide";
   }

   public void toggleVisibility() {
      if (icon == 8) {
         icon = (byte)9;
         label = "Hide";
      } else {
         icon = 8;
         label = "Show";
      }

      repaint();
   }

   public void onFocus() {
      super.onFocus();
      parent.setCommandListener(listener);
   }

   public void onResize(int x, int y) {
      toggleVisibility();
   }

   public boolean isExpanded() {
      return icon == (byte)9;
   }
}
