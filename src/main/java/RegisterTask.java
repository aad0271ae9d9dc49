/**
 * Shows a message screen with only a Continue label; any key or drag event leaves it for the start
 * screen through Ads.instance.
 */
public class RegisterTask extends ListScreen2 {

   public RegisterTask(String message) {
      super("Talkwave");
      this.setTextContent(message);
   }

   public String getRightLabel() {
      return null;
   }

   public String getLeftLabel() {
      return "Continue";
   }

   public void handleKeyEvent(int x, int y) {
      Ads.instance.showStartScreen();
   }

   public void handleDrag(int x, int y) {
      Ads.instance.showStartScreen();
   }
}
