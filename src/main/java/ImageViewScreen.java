/**
 * Shows one decoded image with a Save menu entry. The image is scaled to the screen width and
 * content height only when both hasVibrator and canScaleImages hold; otherwise it is appended as
 * an IconItem. drawItems paints the image directly whenever hasVibrator holds, and leaves drawing
 * to the list otherwise. Save writes the raw bytes under a name built from imageId, either through
 * savePicture or through a FileBrowserScreen that reports back through the TransferListener
 * methods.
 */
public class ImageViewScreen extends ListScreen2 implements TransferListener, CommandTarget {

   private PixelImage image;
   private String imageId;
   private byte[] imageData;


   public ImageViewScreen(String title, String description, String imageId, byte[] imageData) {
      super(title);
      this.imageId = imageId;
      this.imageData = imageData;
      this.image = AppServices.decodeImage(imageData);
      if(AppServices.getPlatform().hasVibrator() && AppServices.getPlatform().canScaleImages()) {
         this.image = AppServices.scaleImage(this.image, DisplayBase2.screenWidth, contentAreaHeight);
      } else {
         this.appendItem(new IconItem(this.image));
      }

      this.addMenuItem("Save");
      this.setCommandListener(this);
   }

   protected void drawItems(Painter painter) {
      if(AppServices.getPlatform().hasVibrator()) {
         this.drawIcon(painter, this.image);
      } else {
         super.drawItems(painter);
      }

   }

   public void handleCommand(String command) {
      // Save acts only where pointer events are supported; the file name is talkwave_ followed by
      // imageId and .jpg.
      if(command == "Save" && AppServices.getPlatform().supportsPointerEvents()) {
         String fileName = (new StringBuffer()).append("talkwave_").append(this.imageId).append(".jpg").toString();
         if(AppServices.getPlatform().hasVibrator()) {
            AppServices.savePicture(fileName, this.imageData);
         } else {
            (new FileBrowserScreen()).startSave(this, this, fileName, this.imageData);
         }
      }

   }

   public void onSelect() {}

   public void onData(String path, String name, byte[] data) {}

   public void onError(String path, String name) {
      showTimedMessage("Talkwave", "The image was saved.", -1);
   }

   public void onComplete(String path, String name) {}

}
