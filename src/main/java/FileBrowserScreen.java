/**
 * Lists storage folders so the user can save a held byte array into a chosen folder (mode 0) or
 * pick a file to send (mode 1). startSave or startSend resets currentPath to the root, shows the
 * screen and hands the path to AppServices. Listings come back through showEntries, which rebuilds
 * the items. Tapping an item moves currentPath, saves, or selects a file. onData, onComplete and
 * onError then preview images, ask before overwriting, or pass results to the stored callback.
 */
public class FileBrowserScreen extends ListScreen2 implements TransferListener, ItemListener {
   private int mode;
   /**
    * A slash-joined display path below the roots, for example "Phone/Photos"; the empty string
    * means the root list.
    */
   private String currentPath = "";
   /**
    * Bytes held for saving; onData replaces them, and OverwriteConfirm reads them through getData.
    */
   private byte[] data;
   private String fileName;
   private TextButton saveItem;
   private TextButton parentItem;
   private TransferListener callback;

   /**
    * Created once and reused, because onItemAction recognises the ".." and Save buttons by
    * identity.
    */
   private TextButton getParentItem() {
      if(this.parentItem == null) {
         this.parentItem = new TextButton("..", this);
      }

      return this.parentItem;
   }

   private TextButton getSaveItem() {
      if(this.saveItem == null) {
         this.saveItem = new TextButton("Save", this);
      }

      return this.saveItem;
   }

   public void startSave(TransferListener callback, ListScreen2 parent, String fileName, byte[] data) {
      this.callback = callback;
      this.currentPath = "";
      this.setParentScreen(parent);
      this.fileName = fileName;
      this.data = data;
      this.setupMode(0);
   }

   public void startSend(TransferListener callback, ListScreen2 parent) {
      this.callback = callback;
      this.currentPath = "";
      this.setParentScreen(parent);
      this.setupMode(1);
   }

   // Mode 0 saves a file, mode 1 picks a file to send
   private void setupMode(int mode) {
      // Without pointer support only a message appears; mode, title and screen stay unchanged.
      if(!AppServices.getPlatform().supportsPointerEvents()) {
         ListScreen2.showMessage("Talkbox", "Your phone is not able to send files in Talkbox.");
      } else {
         this.mode = mode;
         if(mode == 0) {
            this.setTitle("Save");
         } else if(mode == 1) {
            this.setTitle("Send");
         }

         this.showScreen();
         this.refresh();
      }
   }

   private void refresh() {
      // Any failure is swallowed, so the list keeps its previous contents.
      try {
         AppServices.sendFileTo(this, this.currentPath);
      } catch (Throwable e) {
         ;
      }

   }

   private void selectItem(String name) {
      try {
         AppServices.sendFileNamed(this, this.currentPath, name);
      } catch (Throwable e) {
         ;
      }

   }

   public void onItemAction(ListItem item) {
      // Save and Select items are handled before navigation, so tapping them never changes
      // currentPath.
      if(item == this.saveItem) {
         AppServices.uploadFile(this, true, this.currentPath, this.fileName, this.data);
      } else if("Select".equals(item.getLabel())) {
         this.selectItem(item.getText());
      } else {
         if(item == this.parentItem) {
            // 47 is '/': going up from "Phone/Photos/2020" gives "Phone/Photos", and from "Phone"
            // gives the empty root path.
            if(this.currentPath.indexOf(47) != -1) {
               this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf(47));
            } else {
               this.currentPath = "";
            }
         } else if(this.currentPath.length() == 0) {
            this.currentPath = item.getText();
         } else {
            this.currentPath = this.currentPath + "/" + item.getText();
         }

         this.refresh();
      }
   }

   public void showEntries(String path, String[] entries) {
      // An empty or missing top-level listing means the phone exposes no usable roots.
      if(path.equals("") && (entries == null || entries.length == 0)) {
         ListScreen2.showMessage("Talkbox", "Your phone is not able to send files in Talkbox.");
      } else {
         this.clear();
         CheckItem item = null;
         // A null listing is treated like pressing "..", which moves up one level and refreshes.
         if(entries == null) {
            this.onItemAction(this.getParentItem());
         } else {
            if(!StringUtil.isEmpty(this.currentPath)) {
               this.appendItem(this.getParentItem());
            }

            for(int i = 0; i < entries.length; ++i) {
               String entry = entries[i];
               if(this.mode == 0) {
                  if(AppServices.hasFile(entry)) {
                     item = new CheckItem(entry, "Open", 20, this);
                  } else {
                     item = new CheckItem(entry, 19, this);
                  }
               } else if(this.mode == 1) {
                  // In send mode, entries without hasFile get the "Select" label, so tapping them
                  // picks that file; "Open" entries fall to the navigation branch of onItemAction.
                  if(AppServices.hasFile(entry)) {
                     item = new CheckItem(entry, "Open", 20, this);
                  } else {
                     item = new CheckItem(entry, "Select", 19, this);
                  }
               }

               this.appendItem(item);
            }

            // Save is offered only inside a folder, never in the root list.
            if(this.mode == 0 && !this.currentPath.equals("")) {
               this.appendItem(this.getSaveItem());
            }

            this.requestListRedraw();
         }
      }
   }

   public void onComplete(String path, String fileName) {
      // FileLoader reports onComplete when the target already exists, so the user chooses whether
      // to write anyway.
      OverwriteConfirm confirm = new OverwriteConfirm(this, fileName);
      this.showDialog(new NavigationForm(confirm, "Talkbox", StringUtil.format("Would you like to overwrite {0}?", fileName)));
   }

   public void onData(String path, String fileName, byte[] data) {
      this.data = data;
      this.currentPath = path;
      this.fileName = fileName;
      // The suffix checks are case-sensitive, so "A.JPG" skips the preview and goes straight to
      // the callback.
      if(fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
         (new PreviewScreen(fileName, data, this, this.callback)).showScreen();
         return;
      }

      this.callback.onData(path, fileName, data);
   }

   public void onError(String path, String fileName) {
      this.goBack();
      this.callback.onError(path, fileName);
   }

   static String getCurrentPath(FileBrowserScreen screen) {
      return screen.currentPath;
   }

   static byte[] getData(FileBrowserScreen screen) {
      return screen.data;
   }
}
