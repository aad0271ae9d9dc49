/**
 * Shows an image and hands its bytes back to a caller when the user accepts it. mode selects the
 * target type and the behaviour of accept and reject. Mode 0 uses a ResponseListener, labels the
 * right command Retake and reopens the camera on reject. Mode 1 uses a TransferListener and mode 2
 * a ValueCallback, and both return to the parent screen on reject. The public constructors set
 * only modes 0 and 1.
 */
public class PreviewScreen extends ListScreen2 implements CommandTarget {
    private ListScreen2 parentScreen2;
    private PixelImage previewImage;
    private String fileName;
    private byte[] imageData;
    private Object target;
    private int mode;

    public PreviewScreen(byte[] data, ListScreen2 parentScreen2, ResponseListener target) {
        this(null, data, parentScreen2, 0, target);
    }

    public PreviewScreen(final String fileName, final byte[] data, final ListScreen2 parentScreen2, TransferListener target) {
        this(fileName, data, parentScreen2, 1, target);
    }

    private PreviewScreen(final String fileName, final byte[] data, final ListScreen2 parentScreen2, int mode, Object target) {
        super("Preview");
        this.fileName = fileName;
        this.parentScreen2 = parentScreen2;
        imageData = data;
        this.mode = mode;
        this.target = target;
        // Decoded once here. Depending on the platform flags, it is either wrapped in an IconItem
        // or replaced by a copy scaled to the screen width and content-area height.
        PixelImage img = AppServices.decodeImage(data);
        // The scaled image is made only when both flags hold, and drawItems checks the same two
        // flags, so they must stay in step or drawIcon gets a null image.
        if (!AppServices.getPlatform().hasVibrator() || !AppServices.getPlatform().isMultiTouch()) {
            appendItem(new IconItem(img));
        } else {
            previewImage = AppServices.scaleImage(img, DisplayBase2.screenWidth, ListScreen2.contentAreaHeight);
        }
        setCommandListener(this);
    }

    public void showScreen() {
        super.showScreen();
    }

    protected void drawItems(Painter g) {
        if (AppServices.getPlatform().hasVibrator() && AppServices.getPlatform().isMultiTouch()) {
            drawIcon(g, previewImage);
        } else {
            super.drawItems(g);
        }
    }

    public void handleCommand(String cmd) {
        // Commands are matched by text against the current labels: "Use" accepts, and "Retake" or
        // "Back" rejects.
        if (cmd.equals(getLeftLabel())) {
            accept();
        } else if (cmd.equals(getRightLabel())) {
            reject();
        }
    }

    public void handleKeyEvent(int keyCode, int gameAction) {
        // Checked in order: fire action, then select key, then back key. Any other key goes to the
        // list's default handling, for example scrolling.
        if (AppServices.getPlatform().isFireAction(keyCode, gameAction)) {
            accept();
        } else if (AppServices.getPlatform().isSelectKey(keyCode, gameAction)) {
            accept();
        } else if (AppServices.getPlatform().isBackKey(keyCode, gameAction)) {
            reject();
        } else {
            super.handleKeyEvent(keyCode, gameAction);
        }
    }

    public void onSelect() {
        accept();
    }

    public String getLeftLabel() {
        return "Use";
    }

    public void accept() {
        switch (mode) {
            case 0: {
                ((ResponseListener) target).onData(imageData);
                break;
            }
            case 1: {
                ((TransferListener) target).onData(null, fileName, imageData);
                break;
            }
            case 2: {
                ((ValueCallback) target).accept(this, 1, imageData);
                break;
            }
        }
    }

    public String getRightLabel() {
        if (mode == 0) {
            return "Retake";
        } else {
            return "Back";
        }
    }

    public void reject() {
        switch (mode) {
            case 0: {
                // Reopens the camera with the same parent and listener, so a retaken image arrives
                // at the same callback.
                AppServices.openCamera(parentScreen2, (ResponseListener) target);
                break;
            }
            case 1: {
                parentScreen2.showScreen();
                break;
            }
            case 2: {
                parentScreen2.showScreen();
                break;
            }
        }
    }
}
