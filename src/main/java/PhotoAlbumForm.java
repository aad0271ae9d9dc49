/**
 * Screen that displays profile photo and album photos and allows the user to update them.
 */
public class PhotoAlbumForm extends ListScreen2 implements CommandTarget, ImageListener {

	/**
	 * Indexed by album slot to match DeviceInfo entries; findAlbumItem depends on this alignment.
	 */
	IconLabelItem[] albumItems;
	IconLabelItem profilePhotoItem;

	/**
	 * Static, so callers without a form reference can trigger a refresh; it does nothing unless a
	 * PhotoAlbumForm is the current screen.
	 */
	public static void refreshIfCurrent() {
		if (!(AppServices.getScreen().getCurrentScreen() instanceof PhotoAlbumForm)) return;

		((PhotoAlbumForm) AppServices.getScreen().getCurrentScreen()).reloadAlbums();
	}

	/**
	 * Shows a progress dialog over the parent, then sends the data. Type 0 clears the stored
	 * profile image id and sends via sendText, while type 1 marks slot id empty before a raw send.
	 * Any other type only shows progress.
	 */
	private static void uploadPhoto(final byte photoType, final int id, final byte[] data, ListScreen2 parent) {
		ProgressScreen.getInstance().showWithParent("Sending...", parent);

		if (photoType == 0) {
			DeviceInfo.setProfileImageId(0L);
			ChunkedSender.sendText(data);
		} else if (photoType == 1) {
			DeviceInfo.getInstance().setSlot(id, StringPair.NONE);
			ChunkedSender.sendRaw(data, id, 0, 0, 0, 0);
		}

	}

	/**
	 * Both handlers are built up front, so either source reports to the same type and slot. Camera
	 * availability is judged from camera support and file sending from pointer-event support, and
	 * unsupported sources get listeners that only show a message. When the host captures directly,
	 * the camera opens at once and no menu is shown.
	 */
	public static void choosePhotoSource(final byte photoType, final int id, final ListScreen2 parent) {
		ItemListener cameraListener;
		ItemListener storageListener;
		final PhotoUploadHandler cameraHandler = new PhotoUploadHandler(photoType, id, parent);
		final AlbumPhotoUploadHandler storageHandler = new AlbumPhotoUploadHandler(photoType, id, parent);

		// check if device supports taking photos
		if (AppServices.getPlatform().supportsCamera()) {
			cameraListener = new CameraPhotoListener(cameraHandler, parent);
		} else {
			cameraListener = new CameraUnavailableListener();
		}

		// check if device supports sending files
		if (AppServices.getPlatform().supportsPointerEvents()) {
			storageListener = new FilePhotoListener(storageHandler, parent);
		} else {
			storageListener = new FileSendUnavailableListener();
		}

		if (AppServices.getAppHost().capturesDirectly()) {
			AppServices.openCamera(parent, cameraHandler);
		} else {
			String title = null;

			// A type other than 0 or 1 leaves the menu title null.
			if (photoType == 0) {
				title = "Update Profile Photo";
			} else if (photoType == 1) {
				title = "Update Album Photo";
			}

			ActionMenu menu = new ActionMenu(title, null, -1, "Cancel");
			menu.appendItem(new CheckItem("Profile Pic from Cam", 18, cameraListener));
			menu.appendItem(new CheckItem("Profile Pic from File", 20, storageListener));
			menu.setFocusedItem(0);
			ListScreen2.showDialog(menu);
		}
	}

	public PhotoAlbumForm() {
		super("Chatter");

		buildItems();
	}

	/**
	 * Row 0 is the profile photo and album slot i sits at row i+1, which is why handleCommand
	 * subtracts one; for example, focus on row 3 means slot 2. Empty slots (StringPair.NONE) get
	 * only Add. Filled slots request a full image with this form as listener, and onDataLoaded
	 * sets the matching row's icon.
	 */
	private void buildItems() {
		// indexes in albumItems match the album photo indexes
		albumItems = new IconLabelItem[DeviceInfo.getInstance().getSize2()];
		PixelImage miniImg = DeviceInfo.getInstance().getImage();

		profilePhotoItem = new IconLabelItem(miniImg, "Profile Photo", "Change your profile photo");
		profilePhotoItem.addMenuLabel("View");
		profilePhotoItem.addMenuLabel("Change");
		appendItem(profilePhotoItem);

		for (int i=0; i<DeviceInfo.getInstance().getSize2(); i++) {
			StringPair staticPair = DeviceInfo.getInstance().getEntry(i);

			if (staticPair == StringPair.NONE) {
				albumItems[i] = new IconLabelItem(ThemeManager.getLargeIconSecond(), "Album Photo", "Set this album photo");
				albumItems[i].addMenuLabel("Add");
			} else {
				albumItems[i] = new IconLabelItem(ThemeManager.getLargeIconSecond(), "Album Photo", "Change this album photo");
				albumItems[i].addMenuLabel("View");
				albumItems[i].addMenuLabel("Change");
				albumItems[i].addMenuLabel("Remove");

				ThumbnailCache.getInstance().requestFull(staticPair, this);
			}

			appendItem(albumItems[i]);
		}

		setCommandListener(this);
	}

	/**
	 * Matches the key against each slot's first string and returns null when no slot matches;
	 * onDataLoaded ignores that case.
	 */
	private IconLabelItem findAlbumItem(String key) {
		for (int i=0; i<DeviceInfo.getInstance().getSize2(); i++) {
			if (key.equals(DeviceInfo.getInstance().getEntry(i).getFirst())) {
				return albumItems[i];
			}
		}

		return null;
	}

	/**
	 * Rebuilds every row and restores focus to the same index, so slot changes redraw without
	 * moving the cursor.
	 */
	private void reloadAlbums() {
		int currentIndex = getFocusedIndex();
		clear();
		buildItems();
		setFocusedItem(currentIndex);
	}

	public void handleCommand(String command) {
		int currentIndex;
		if (getCurrentItem() == profilePhotoItem) {
			if (command == "View") {
				PhotoViewer f = new PhotoViewer(DeviceInfo.getInstance(), true);
				f.showScreen();
			} else if (command == "Change" || command == "Add") {
				choosePhotoSource((byte) 0, 0, this);
			}
		} else {
			currentIndex = getFocusedIndex();
			if (command == "View") {
				PhotoViewer f = new PhotoViewer(DeviceInfo.getInstance(), true);
				f.selectPhoto(currentIndex);
			} else if (command == "Remove") {
				// The row index minus one gives the album slot; for example, focus on row 2
				// removes slot 1.
				ServerConnection.getInstance().sendPaid(currentIndex - 1);
			} else if (command == "Change" || command == "Add") {
				choosePhotoSource((byte) 1, getFocusedIndex() - 1, this);
			}
		}
	}

	public void onSelect() {
		startSelectMode();
	}

	public void onProgress(long bid, short transferred, short total) {

	}

	public void onLoaded(long bid, char result, PixelImage img) {
		// A result of 'M' leaves the current profile icon; any other result sets img on the
		// profile row.
		if (result == 'M') return;

		profilePhotoItem.setIcon(img);
	}

	public void onDataHeader(String key, int seconds, int flags, int width, int height, int charSequence, int dataSize) {

	}

	public void onDataBlock(String key, int size) {
	}

	public void onDataLoaded(String key, PixelImage img) {
		IconLabelItem item = findAlbumItem(key);
		if (item != null) {
			item.setIcon(img);
		}
	}

	public boolean isCacheEnabled() {
		return false;
	}

	public boolean isCachePersistent() {
		return false;
	}

	// gives the upload handlers access to uploadPhoto
	static void uploadPhotoBridge(byte photoType, int id, byte[] data, ListScreen2 parent) {
		uploadPhoto(photoType, id, data, parent);
	}

}
