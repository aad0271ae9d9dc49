/**
 * Handles the overwrite question's soft keys. Yes passes the owner's current folder, the file name
 * and the held bytes to AppServices.uploadData, then goes back; No only goes back.
 */
class OverwriteConfirm implements SoftKeyHandler {
   private final String fileName;
   private final FileBrowserScreen owner;

   OverwriteConfirm(FileBrowserScreen owner, String fileName) {
      this.owner = owner;
      this.fileName = fileName;
   }

   public void onLeftKey() {
      AppServices.uploadData(this.owner, FileBrowserScreen.getCurrentPath(this.owner), this.fileName, FileBrowserScreen.getData(this.owner));
      this.owner.goBack();
   }

   public void onRightKey() {
      this.owner.goBack();
   }

   public String leftLabel() {
      return "Yes";
   }

   public String rightLabel() {
      return "No";
   }
}
