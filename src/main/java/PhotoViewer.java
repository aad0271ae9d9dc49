/*
 * Shows an album one picture at a time. Slot 0 holds the album's own image, keyed by its
 * timestamp, and slots 1 to n hold its entries, keyed by each entry's first string. reload sizes
 * parallel arrays for images, ids, progress and loaded size. showIndex then either shows a stored
 * image with its menu or asks the thumbnail cache to fetch it, with this viewer as listener.
 * Loading callbacks find the slot by id and update it, and they repaint or rebuild only when that
 * slot is on screen.
 */
import javax.microedition.lcdui.Canvas;

public class PhotoViewer extends ListScreen2 implements TransferListener, CommandTarget, ImageListener {
	/**
	 * The progress bar spans half the screen width and thumbX centres it. Its height is one line
	 * of the plain font.
	 */
	private static final int thumbWidth = StringUtil.percentOf(DisplayBase2.screenWidth, 50);
	private static final int thumbX = DisplayBase2.halfWidth - (thumbWidth >> 1);
	private static final int thumbHeight = ThemeManager.plainStyle.getHeight();
	
	private final boolean editable;
	private final ContactSource album;
	private PixelImage[] images;
	private String[] imageIds;
	private int[] loadProgress, loadSize;
	private int currentIndex = 0;
	
	/**
	 * Reloads only when a PhotoViewer is the screen currently shown; otherwise it does nothing.
	 */
	public static void refreshCurrent() {
		if (!(AppServices.getScreen().getCurrentScreen() instanceof PhotoViewer))
			return;
		
		((PhotoViewer)AppServices.getScreen().getCurrentScreen()).reload();
	}
	
	public PhotoViewer(ContactSource album, boolean editable) {
		super("2go");
		
		this.album = album;
		this.editable = editable;
		setParentScreen(AppServices.getScreen().getCurrentScreen());
		reload();
	}
	
	private void goToIndex(int index) {
		if (!album.isLoaded())
			album.refresh2();
		
		showIndex(index);
	}
	
	public void selectPhoto(int index) {
		goToIndex(index);
		super.showScreen();
	}
	
	public void reload() {
		// One extra slot holds the album's own image at index 0, so an album with 3 entries gives
		// 4 slots.
		int count = 1 + album.getSize2();
		images = new PixelImage[count];
		imageIds = new String[count];
		loadProgress = new int[count];
		loadSize = new int[count];
		
		// Load ids.
		imageIds[0] = String.valueOf(album.getTimestamp());
		// Entry i-1 fills slot i, which matches the offset showIndex and handleCommand use.
		for (int i = 1; i < imageIds.length; i++)
			imageIds[i] = album.getEntry(i - 1).getFirst();
		
		// Start progress.
		for (int i = 0; i < loadProgress.length; i++)
			loadProgress[i] = 10;
		
		// Start loading.
		if (currentIndex >= count)
			currentIndex = count - 1;
		// currentIndex is clamped first so a shrunken album still has a valid slot; for example,
		// index 5 with 3 slots becomes 2.
		goToIndex(currentIndex);
	}
	
	private void showIndex(int nextIndex) {
		// Out-of-range steps, such as Left on slot 0, are ignored and the current slot stays.
		if (nextIndex >= images.length)
			return;
		else if (nextIndex < 0)
			return;
		
		// Update the current index.
		currentIndex = nextIndex;
		
		// The title.
		if (album.isLoaded()) {
			setTitle((currentIndex + 1) + " of " + images.length);
		} else {
			setTitle("View Photos");
		}
		
		// The commands.
		clearMenuItems();
		
		if (images[currentIndex] != null) {
			clear();
			if (editable) {
				addMenuItem("Change");
				// The album's own image at slot 0 can be changed but is never offered for removal.
				if (currentIndex != 0)
					addMenuItem("Remove");
			} else {
				addMenuItem("Save");
			}
			
			updateCommands();
			setCommandListener(this);
			requestListRedraw();
		} else {
			// With no image yet, it requests one: slot 0 by album timestamp, other slots by entry.
			// The image later arrives through onLoaded or onDataLoaded.
			if (currentIndex == 0) {
				ThumbnailCache.getInstance().requestData(album.getTimestamp(), this);
			} else {
				StringPair entry = album.getEntry(currentIndex - 1);
				ThumbnailCache.getInstance().requestThumb(entry, this);
			}
			requestListRedraw();
		}
	}
	
	protected void drawItems(Painter painter) {
		int top = (viewportHeight >> 1);
		
		// Previous arrow.
		if (currentIndex > 0)
			painter.drawImage(ThemeManager.highlightImage, 2, top, 6);
		
		// Next arrow.
		if (currentIndex + 1 < images.length)
			ThemeManager.drawIcon(painter, 8, DisplayBase2.screenWidth - 2, top, 10);
		
		// The image, or a progress bar while it loads.
		if (images[currentIndex] == null) {
			// The bar is centred vertically. loadSize is the filled amount and loadProgress the
			// maximum, which starts at 10 until a header or progress event sets it.
			int y = (viewportHeight - thumbHeight) >> 1;
			StringUtil.drawProgressBar(painter, thumbX, y, thumbWidth, thumbHeight, loadSize[currentIndex], loadProgress[currentIndex], true);
		} else {
			drawIcon(painter, images[currentIndex]);
		}
	}
	
	protected void drawScrollBar(Painter painter) {}
	
	protected void drawBackground(Painter painter) {
		painter.setColor(0);
		painter.fillRect(0, 0, DisplayBase2.screenWidth, viewportHeight);
	}
	
	// Override Screen and ListScreen2.
	public void handleKeyEvent(int key, int event) {
		switch (event) {
			case Canvas.LEFT:
				showIndex(currentIndex - 1);
				break;
			case Canvas.RIGHT:
				showIndex(currentIndex + 1);
				break;
			default:
				super.handleKeyEvent(key, event);
				break;
		}
	}
	
	protected void onItemTouched(int x, int y) {
		if (x < DisplayBase2.halfWidth) {
			handleKeyEvent(Canvas.LEFT, Canvas.LEFT);
		} else {
			handleKeyEvent(Canvas.RIGHT, Canvas.RIGHT);
		}
	}
	
	/**
	 * Linear search over the ids. It returns -1 for an id outside this album, and every caller
	 * then ignores the event.
	 */
	private int indexOfId(String id) {
		for (int i = 0; i < imageIds.length; i++) {
			if (id.equals(imageIds[i]))
				return i;
		}
		return -1;
	}
	
	// Override ImageListener.
	public void onLoaded(long timestamp, char type, PixelImage image) {
		// Only type 'M' images are accepted, and the timestamp is matched as a decimal string
		// against the ids.
		if (type != 'M')
			return;
		
		int index = indexOfId(String.valueOf(timestamp));
		if (index == -1)
			return;
		
		images[index] = image;
		// The image is stored even when its slot is off screen, so stepping to it later shows it
		// without another request.
		if (currentIndex != index)
			return;
		
		showIndex(currentIndex);
	}
	
	public void onProgress(long timestamp, short block, short total) {
		String id = String.valueOf(timestamp);
		setProgress(id, total);
		setLoadedSize(id, block);
	}
	
	// Override TransferListener.
	public void onDataHeader(String recordId, int total, int thumbnailSize, int width, int height, int formatCode, int progress) {
		setProgress(recordId, thumbnailSize);
		setLoadedSize(recordId, 0);
	}
	
	public void onDataBlock(String recordId, int progress) {
		setLoadedSize(recordId, progress);
	}
	
	private void setProgress(String id, int progress) {
		int index = indexOfId(id);
		if (index == -1)
			return;
		
		loadProgress[index] = progress;
	}
	
	private void setLoadedSize(String id, int size) {
		int index = indexOfId(id);
		if (index == -1)
			return;
		
		// Stored one above the received amount: a header gives 1 and block 4 gives 5. Only the
		// visible slot triggers a repaint.
		loadSize[index] = size + 1;
		if (currentIndex != index)
			return;
		
		requestListRedraw();
	}
	
	public void onDataLoaded(String recordId, PixelImage image) {
		int index = indexOfId(recordId);
		if (index == -1)
			return;
		
		images[index] = image;
		if (currentIndex != index)
			return;
		
		showIndex(currentIndex);
	}
	
	public boolean isCacheEnabled() {
		return false;
	}
	public boolean isCachePersistent() {
		return false;
	}
	
	public void handleCommand(String command) {
		if (command == "Save") {
			if (AppServices.getPlatform().supportsPointerEvents()) {
				String id = imageIds[currentIndex];
				PixelImage image = images[currentIndex];
				String fileName = "2go_" + id + ".jpg";
				
				if (AppServices.getPlatform().hasVibrator()) {
					AppServices.savePicture(fileName, image.toBytes());
				} else {
					new FileBrowserScreen().startSave(this, this, fileName, image.toBytes());
				}
			}
		} else if (command == "Change") {
			// Source 0 is for the album's own image and 1 for an entry. The position passed is
			// currentIndex-1, which is -1 for slot 0.
			int source = 0;
			if (currentIndex > 0)
				source = 1;
			
			PhotoAlbumForm.choosePhotoSource((byte)source, currentIndex - 1, this);
		} else if (command == "Remove") {
			int photoId = currentIndex - 1;
			ServerConnection.getInstance().sendPaid(photoId);
		}
	}
	public void onSelect() {}
	
	public void onData(String recordId, String fileName, byte[] data) {}
	public void onError(String recordId, String fileName) {
		ListScreen2.showTimedMessage("2go", "The image was saved.", -1);
	}
	public void onComplete(String recordId, String fileName) {}
}
