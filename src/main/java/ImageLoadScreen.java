/**
 * Shows "Loading..." with a progress bar while ThumbnailCache fetches one image by request id,
 * then shows the image and, when requested, a Save command. startLoad resets progress, registers
 * this screen as the cache listener and shows itself with the current screen as parent. onProgress
 * moves the bar, and onLoaded accepts only the matching id with type 'M', storing the image and
 * leaving loading mode. handleCommand saves the stored bytes either directly through AppServices
 * or through a FileBrowserScreen, depending on the platform's hasVibrator flag.
 */
public class ImageLoadScreen extends ListScreen2 implements TransferListener, CommandTarget, ImageListener {
    private static final int barWidth;
    private static final int textX;
    private int progress;
    private int progressMax;
    private static final int barHeight;
    private PixelImage image;
    private long requestId;
    private boolean saveAfterLoad;

    static {
        // Fixed once at class load from the screen width at that moment, so the width must already
        // be set when this class is first used.
        textX = StringUtil.percentOf(DisplayBase2.screenWidth, 5);
        barWidth = StringUtil.percentOf(DisplayBase2.screenWidth, 90);
        barHeight = ThemeManager.plainStyle.getHeight();
    }

    public ImageLoadScreen() {
        super("2go");
    }

    public void startLoad(long requestId, boolean saveAfterLoad) {
        this.requestId = requestId;
        setLoading(true);
        // The bar starts at 0 of 10 until the first onProgress supplies the real file count.
        progressMax = 10;
        progress = 0;
        this.saveAfterLoad = saveAfterLoad;
        clearMenuItems();
        ThumbnailCache cache = ThumbnailCache.getInstance();
        cache.requestData(requestId, this);
        setParentScreen(AppServices.getScreen().getCurrentScreen());
        showScreen();
    }

    protected void drawItems(Painter g) {
        if (isLoading()) {
            // Centres the label, a 2-pixel gap and the bar vertically; for example, with a
            // viewport of 200 and font and bar heights of 16, y = (200 - 34) >> 1 = 83.
            int y = (viewportHeight - (ThemeManager.plainStyle.getHeight() + 2 + barHeight)) >> 1;
            g.setColor(ThemeManager.getDisabledColor());
            g.setFont(ThemeManager.plainStyle);
            g.drawString("Loading...", textX, y, 20);
            y += ThemeManager.plainStyle.getHeight() + 2;
            StringUtil.drawProgressBar(g, textX, y, barWidth, barHeight, progress, progressMax, true);
        } else {
            // Picks the same branch as onLoaded: with hasVibrator the image is drawn directly,
            // otherwise it was appended as an IconItem.
            if (AppServices.getPlatform().hasVibrator()) {
                drawIcon(g, image);
            } else {
                super.drawItems(g);
            }
        }
    }

    public void onLoaded(long id, char type, PixelImage image) {
        // Ignores results for other requests and for any type other than 'M', so late callbacks
        // from an earlier load cannot replace the image.
        if (id != requestId || type != 'M') {
            return;
        }
        this.image = image;
        if (!AppServices.getPlatform().hasVibrator()) {
            appendItem(new IconItem(image));
        }
        if (saveAfterLoad) {
            addMenuItem("Save");
            updateCommands();
            setCommandListener(this);
        }
        setLoading(false);
    }

    public void onDataHeader(String fileName, int fileSize, int blockSize, int availableSize, int parentId, int itemId, int fileType) {
    }

    public void onDataBlock(String fileName, int size) {
    }

    public void onDataLoaded(String fileName, PixelImage image) {
    }

    public void onProgress(long requestId, short fileIndex, short totalFiles) {
        progressMax = totalFiles;
        // fileIndex counts from zero, so index 2 of 5 files shows as 3/5.
        progress = fileIndex + 1;
        requestListRedraw();
    }

    public void onError(String fileName, String message) {
        ListScreen2.showTimedMessage("2go", "The image was saved.", -1);
    }

    public void onComplete(String str, String msg) {
    }

    public boolean isCacheEnabled() {
        return false;
    }

    public boolean isCachePersistent() {
        return false;
    }

    public void handleCommand(String cmd) {
        // Saving also needs supportsPointerEvents, which DeviceProfile bases on the FileConnection
        // version property.
        if (cmd == "Save" && AppServices.getPlatform().supportsPointerEvents()) {
            // For example, request id 42 gives "2go_42.jpg".
            String saveFileName = "2go_" + requestId + ".jpg";
            if (AppServices.getPlatform().hasVibrator()) {
                AppServices.savePicture(saveFileName, image.toBytes());
            } else {
                FileBrowserScreen browser = new FileBrowserScreen();
                browser.startSave(this, this, saveFileName, image.toBytes());
            }
        }
    }

    public void onSelect() {
    }

    public void onData(String url, String fileName, byte[] data) {
    }
}
