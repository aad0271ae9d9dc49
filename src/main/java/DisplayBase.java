import javax.microedition.io.StreamConnection;

public abstract class DisplayBase {

    public static int cursorWidth;
    public static int cursorHeight;
    public static int upKeyCode;
    protected static int fireKeyCode;
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int downKeyCode;
    public static int backKeyCode;
    protected boolean closed;
    private DisplayBase2 screen;

    /**
     * Subclass getters are called here during construction, before subclass fields are set, and
     * the results go into static fields shared by every instance.
     */
    public DisplayBase(DisplayBase2 screen) {
        this.screen = screen;
        cursorWidth = getCursorWidthValue();
        cursorHeight = getCursorHeightValue();
        upKeyCode = getUpKey();
        fireKeyCode = getFireKey();
        leftKeyCode = getLeftKey();
        rightKeyCode = getRightKey();
        downKeyCode = getDownKey();
        backKeyCode = getBackKey();

        // configured values override the platform defaults
        if (AppConfig.getSk1() != 0) {
            cursorWidth = AppConfig.getSk1();
            cursorHeight = AppConfig.getSk2();
            if (AppConfig.getSkb() != 0) {
                upKeyCode = AppConfig.getSkb();
            }
            if (AppConfig.getSkClear() != 0) {
                fireKeyCode = AppConfig.getSkClear();
            }
            if (AppConfig.getSkSpace() != 0) {
                leftKeyCode = AppConfig.getSkSpace();
            }
            if (AppConfig.getSkTextMode() != 0) {
                rightKeyCode = AppConfig.getSkTextMode();
            }
        }

        DisplayBase2.screenWidth = -1;
        DisplayBase2.screenHeight = -1;
        String res = AppConfig.getRes();
        if (res == null) {
            DisplayBase2.screenWidth = getScreen().getItemWidth();
            DisplayBase2.screenHeight = getScreen().getItemHeight();

        } else {
            // Uses the first two entries of whatever parseDimensions returns, as width then
            // height.
            int[] dims = Utils.parseDimensions(res);
            DisplayBase2.screenWidth = dims[0];
            DisplayBase2.screenHeight = dims[1];

        }

        getScreen().setSize(DisplayBase2.screenWidth,
                DisplayBase2.screenHeight, false, false);
    }

    public abstract int getKeyboardType();

    public abstract int getKeyAction(int keyCode);

    public abstract int getCursorWidthValue();

    public abstract int getCursorHeightValue();

    public abstract boolean supportsTouch();

    public abstract boolean supportsPointerEvents();

    public abstract boolean supportsKeyRepeat();

    public abstract boolean supportsSound();

    public abstract boolean supportsFullScreen();

    public abstract boolean supportsVibration();

    public abstract boolean supportsMedia();

    public abstract boolean supportsFileStore();

    public abstract int getFireKey();

    public abstract int getLeftKey();

    public abstract int getRightKey();

    public abstract int getDownKey();

    public abstract int getUpKey();

    public abstract int getBackKey();

    public abstract String getPlatformName();

    public abstract boolean isColourDisplay();

    public abstract boolean isKeyBindingPressed(int keyCode, int action);

    public abstract boolean isKeyReleased(int keyCode, int action);

    public boolean isFireKey(int keyCode) {
        // Key code 8 counts as fire as well as the configured fire key.
        return keyCode == fireKeyCode || keyCode == 8;
    }

    public boolean isDigitKey(int keyCode, int action) {
        return (action >= 1 && action <= 6
                && !Utils.isSystemKey(keyCode));
    }

    public boolean isNavigationKey(int keyCode, int action) {
        // Compares the action with backKeyCode and the key code with cursorWidth, as the code
        // stands.
        return (keyCode != DisplayBase.cursorWidth) && (action == backKeyCode);
    }

    public abstract String[] getSupportedFormats();

    public abstract void renderScreen(ListScreen2 screen, Painter p);

    public abstract boolean isMultiTouch();

    public abstract boolean isAutoRotate();

    public abstract boolean isFullScreenMode();

    public abstract boolean isSmoothScroll();

    public abstract boolean isLowMemory();

    public abstract boolean hasCamera();

    public abstract boolean hasVibrator();

    public abstract boolean hasAudioRecording();

    public abstract boolean hasNetworkAccess();

    public abstract boolean hasLocation();

    public abstract boolean isSuspended();

    public abstract boolean isPaused();

    public abstract void resetState();

    public abstract String getVersionString();

    public abstract boolean isLandscape();

    public abstract int getScreenOrientation();

    public abstract boolean isTouchEnabled();

    public abstract boolean isInitialized();

    public abstract boolean isDebugMode();

    public DisplayBase2 getScreen() {
        return screen;
    }

    public abstract boolean isAvailable();

    public abstract StreamConnection openConnection(String url);

    public abstract void showNotification(RoomInfo chat, String alert, long timestamp, int sound);

    public abstract void dispatchEvent(ContactEntry contact);

    /**
     * Runs only once per instance; later calls do nothing.
     */
    public final void close() {
        if (!closed) {
            closed = true;
            AppConfig.setLeso(true);
        }
    }

}
