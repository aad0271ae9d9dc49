/*
 * Base for a platform display layer: subclasses report key codes, capabilities and device details,
 * and the constructor copies the key codes into static fields that the key tests read. Settings
 * may override those codes and the screen size before the wrapped DisplayBase2 is sized. Many
 * optional capabilities get fixed defaults here that a subclass can override. close marks the
 * display closed once and records that in Settings.
 */
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public abstract class DisplayBase {

    /**
     * These are static and shared by every instance, so the display constructed last sets them for
     * all callers.
     */
    public static int cursorWidth;
    public static int cursorHeight;
    public static int upKeyCode;
    protected static int clearKeyCode;
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int downKeyCode;
    public static int backKeyCode;
    protected boolean closed;
    private DisplayBase2 screen;

    /**
     * The abstract getters run during construction, before the subclass's own field initializers,
     * so an override must not rely on subclass instance fields.
     */
    public DisplayBase(DisplayBase2 screen) {
        this.screen = screen;
        cursorWidth = getCursorWidthValue();
        cursorHeight = getCursorHeightValue();
        upKeyCode = getUpKey();
        clearKeyCode = getClearKey();
        leftKeyCode = getLeftKey();
        rightKeyCode = getRightKey();
        downKeyCode = getDownKey();
        backKeyCode = getBackKey();

        // configured values override the platform defaults
        if (Settings.getSk1() != 0) {
            cursorWidth = Settings.getSk1();
            cursorHeight = Settings.getSk2();
            if (Settings.getSkb() != 0) {
                upKeyCode = Settings.getSkb();
            }
            if (Settings.getSkClear() != 0) {
                clearKeyCode = Settings.getSkClear();
            }
            if (Settings.getSkSpace() != 0) {
                leftKeyCode = Settings.getSkSpace();
            }
            if (Settings.getSkTextMode() != 0) {
                rightKeyCode = Settings.getSkTextMode();
            }
        }

        // Both sizes are reset before either branch sets them.
        DisplayBase2.screenWidth = -1;
        DisplayBase2.screenHeight = -1;
        String res = Settings.getRes();
        // With no resolution setting, the screen's own item size is used; otherwise the first two
        // numbers parsed from the setting give width and height.
        if (res == null) {
            DisplayBase2.screenWidth = getScreen().getItemWidth();
            DisplayBase2.screenHeight = getScreen().getItemHeight();

        } else {
            int[] dims = StringUtil.toIntArray(res);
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

    public abstract boolean supportsSms();

    public abstract int getClearKey();

    public abstract int getLeftKey();

    public abstract int getRightKey();

    public abstract int getDownKey();

    public abstract int getUpKey();

    public abstract int getBackKey();

    public abstract String getPlatformName();

    public abstract boolean isColourDisplay();

    public abstract boolean isSelectKey(int keyCode, int action);

    public abstract boolean isBackKey(int keyCode, int action);

    public boolean isClearKey(int keyCode) {
        // Key code 8 (backspace) counts as well as the configured clear key.
        return keyCode == clearKeyCode || keyCode == 8;
    }

    public boolean isDirectionKey(int keyCode, int action) {
        // Actions 1 to 6 count as direction keys unless the key code is a number key, so a keypad
        // digit that maps to a game action is still treated as a digit.
        return (action >= 1 && action <= 6
                && !StringUtil.isNumberKey(keyCode));
    }

    public boolean isFireAction(int keyCode, int action) {
        // backKeyCode holds the fire action (8); the left soft key does not count.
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

    public abstract boolean hasTouchScreen();

    public abstract boolean isAlternateClient();

    /**
     * Identifiers MIDP does not expose to an application; the callers send them as text.
     */
    public String getAppId() {
        return null;
    }

    /**
     * Each of these device identifiers returns null unless a subclass overrides it.
     */
    public String getCarrierBundleId() {
        return null;
    }

    public String getCarrierBundleVersion() {
        return null;
    }

    public String getCdmaDevice() {
        return null;
    }

    public String getClientId() {
        return null;
    }

    public String getDeviceType() {
        return null;
    }

    public String getImei() {
        return null;
    }

    public String getImsi() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    // MIDP 2.0
    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 0;
    }

    public int getSystemMenuKey() {
        // The system menu key is the second soft key code, held in cursorHeight.
        return cursorHeight;
    }

    /**
     * The JAD configures this build, so its "ip" property is honoured.
     */
    public boolean allowsIpOverride() {
        return true;
    }

    public boolean supportsUapc() {
        return false;
    }

    /**
     * A login preset in the JAD ("u", with "p" and "c") replaces the stored account.
     */
    public boolean hasPresetLogin() {
        // True whenever the application property u is set; p and c are not checked here.
        return AppServices.getAppProperty("u") != null;
    }

    public boolean isAudioDisabled() {
        return false;
    }

    public boolean isInBackground() {
        return false;
    }

    public boolean isMirrored() {
        return false;
    }

    public boolean cachesBackgrounds() {
        return false;
    }

    public boolean needsColorKeyTransparency() {
        return false;
    }

    public boolean needsNewTextBox() {
        return false;
    }

    public boolean usesNativeInput() {
        return false;
    }

    public boolean usesSystemMenu() {
        return false;
    }

    public boolean isSmartphone() {
        return false;
    }

    public boolean isScaledDisplay() {
        return false;
    }

    public boolean supportsScaling() {
        return false;
    }

    public boolean canScaleImages() {
        return false;
    }

    public boolean isHighResolution() {
        return false;
    }

    public boolean prefersMediumFont() {
        return false;
    }

    public boolean useSmallFonts() {
        return false;
    }

    public boolean isMidRange() {
        return false;
    }

    /**
     * Friends picked from the phone book are sent as name and number.
     */
    public boolean sendsContactNumbers() {
        return true;
    }

    public boolean supportsKeyScroll() {
        return false;
    }

    public boolean hasNativeFolderNames() {
        return false;
    }

    public boolean isNetworkConnected() {
        return true;
    }

    public boolean supportsCamera() {
        return true;
    }

    public boolean hasVoiceInput() {
        return true;
    }

    public boolean isSoftKey(int keyCode, int action) {
        // A soft key is either of the two codes held in cursorWidth and cursorHeight.
        return keyCode == cursorWidth || keyCode == cursorHeight;
    }

    public boolean isCharacterKey(int keyCode, int action) {
        // Any positive code that is not a soft key counts, so neither soft key is ever treated as
        // a character.
        return keyCode > 0 && !isSoftKey(keyCode, action);
    }

    /**
     * A keypad has no text keys besides the character keys the callers test first.
     */
    public boolean isTextInputKey(int keyCode) {
        return false;
    }

    public DisplayBase2 getScreen() {
        return screen;
    }

    public abstract boolean isAvailable();

    public abstract StreamConnection openConnection(String url) throws IOException;

    public abstract void showNotification(RoomInfo chat, String alert, long timestamp, int sound);

    public abstract void dispatchEvent(ContactEntry contact);

    public final void close() {
        // The closed flag makes repeat calls do nothing, so Settings.setLeso(true) runs at most
        // once per instance, and the method is final so subclasses cannot skip the flag.
        if (!closed) {
            closed = true;
            Settings.setLeso(true);
        }
    }

}
