/*
 * Describes the running handset to the rest of the app: which vendor it appears to be, which key
 * codes mean left, right, down, up and clear, and a set of fixed capability flags. The vendor type
 * is found once, lazily, by getPlatformType through detectPlatform. detectPlatform checks the
 * microedition.platform name, vendor system properties, vendor classes and LG application
 * properties. The cached type then drives the key codes, QWERTY letter remapping, connection
 * timeouts and an extra delay. Most other methods return constants or read the screen size, free
 * memory or Nokia keyboard properties.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class DeviceProfile extends DisplayBase {
    private byte platformType;

    /**
     * Yields an empty string in place of any value StringUtil.isEmpty rejects, so the result can
     * be searched with indexOf directly.
     */
    private static String getPlatformName2() {
        String systemName = System.getProperty("microedition.platform");
        if (StringUtil.isEmpty(systemName)) {
            return "";
        }
        return systemName;
    }

    /**
     * Probes for an optional vendor API by loading the class. Any Throwable, including errors from
     * missing or restricted classes, counts as absent.
     */
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public DeviceProfile(DisplayBase2 screen) {
        super(screen);
        // Must be set before the key checks below. Each of them calls getPlatformType, which runs
        // detection only while the field is -1; the byte default of 0 would otherwise read as
        // platform type 0 with no detection at all.
        platformType = -1;
        upKeyCode = -11;
        clearKeyCode = -8;
        // Branches test types 0, 2, 1, 4 and 3 in that order. Types 0 and 3 and the fallback share
        // one mapping, and types 1 and 2 share another; for example, on type 2 left is '#', right
        // is '*' and down is '0'.
        if (hasCamera()) {
            leftKeyCode = '0';
            rightKeyCode = '#';
            downKeyCode = '*';
        } else if (isSamsung()) {
            leftKeyCode = '#';
            rightKeyCode = '*';
            downKeyCode = '0';
        } else if (isSonyEricsson()) {
            leftKeyCode = '#';
            rightKeyCode = '*';
            downKeyCode = '0';
        } else if (hasLocation()) {
            leftKeyCode = '*';
            rightKeyCode = '#';
            downKeyCode = '0';
        } else if (isLge()) {
            leftKeyCode = '0';
            rightKeyCode = '#';
            downKeyCode = '*';
        } else {
            leftKeyCode = '0';
            rightKeyCode = '#';
            downKeyCode = '*';
        }
    }

    public int getKeyboardType() {
        return 100;
    }

    // on Nokia QWERTY devices, letter keys are mapped to keypad digits
    public int getKeyAction(int keyCode) {
        // Remapping happens only on platform type 0. Otherwise, and for unlisted letters, the code
        // is cast to char, so a negative code such as -6 comes back as 65530.
        if (!hasCamera()) {
            return (char) keyCode;
        }
        // Lowercasing first lets 'R' and 'r' behave alike. The rows r t y, f g h and v b n give
        // the digit characters '1' to '9' (49 to 57), m gives '0' (48), u gives '*' and j gives
        // '#'.
        switch (Character.toLowerCase((char) keyCode)) {
            case 'j': {
                return '#';
            }
            case 'u': {
                return '*';
            }
            case 'r': {
                return 49;
            }
            case 't': {
                return 50;
            }
            case 'y': {
                return 51;
            }
            case 'f': {
                return 52;
            }
            case 'g': {
                return 53;
            }
            case 'h': {
                return 54;
            }
            case 'v': {
                return 55;
            }
            case 'b': {
                return 56;
            }
            case 'n': {
                return 57;
            }
            case 'm': {
                return 48;
            }
            default: {
                return (char) keyCode;
            }
        }
    }

    public boolean supportsTouch() {
        return true;
    }

    public boolean supportsPointerEvents() {
        // True when the JSR 75 FileConnection version property is present; ImageLoadScreen
        // requires this before offering to save.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public boolean supportsKeyRepeat() {
        return true;
    }

    public boolean supportsSound() {
        return true;
    }

    public boolean supportsFullScreen() {
        return true;
    }

    public boolean supportsVibration() {
        return true;
    }

    public boolean supportsMedia() {
        return true;
    }

    public boolean supportsSms() {
        return true;
    }

    public int getLeftKey() {
        return leftKeyCode;
    }

    public int getRightKey() {
        return rightKeyCode;
    }

    public int getDownKey() {
        return downKeyCode;
    }

    public int getClearKey() {
        return clearKeyCode;
    }

    public int getUpKey() {
        return upKeyCode;
    }

    public int getCursorWidthValue() {
        return -6;
    }

    public int getCursorHeightValue() {
        return -7;
    }

    public String getPlatformName() {
        // Comes from the application property "ident", not from the device; getPlatformType
        // searches it for "BlackBerry".
        return AppServices.getAppProperty("ident");
    }

    public boolean isColourDisplay() {
        return true;
    }

    public byte getPlatformType() {
        // -1 means not yet detected. Once set, later calls return the cached byte, so detection
        // and its property and class probes run only once per instance.
        if (platformType != -1) {
            return platformType;
        }
        platformType = detectPlatform();
        // A name containing "BlackBerry" overrides whatever detectPlatform found and sets type 6,
        // which isAlternateClient reports.
        if (getPlatformName().indexOf("BlackBerry") != -1) {
            platformType = 6;
        }
        return platformType;
    }

    private boolean isNokiaPlatform() {
        final String name = getPlatformName2();
        // When microedition.platform is missing or empty, any non-empty Nokia-specific system
        // property counts as Nokia.
        if (StringUtil.isEmpty(name)) {
            return anyPropertySet(new String[]{"com.nokia.mid.timeformat", "com.nokia.mid.dateformat", "com.nokia.keyboard.type"});
        }
        return name.indexOf("Nokia") != -1;
    }

    // 0 Nokia, 1 Sony Ericsson, 2 Samsung, 3 LG, 4 Motorola, 5 Siemens, 127 other
    private byte detectPlatform() {
        // The first match wins, so a device with both Nokia properties and the Samsung class is
        // typed 0. The Motorola (4) and Siemens (5) probes come before the LG class,
        // application-property and system-property checks, all of which give 3; no match gives
        // 127.
        if (isNokiaPlatform()) {
            return 0;
        }
        final String name = getPlatformName2();
        if (!StringUtil.isEmpty(name) && name.indexOf("SonyEricsson") != -1) {
            return 1;
        }
        if (isClassAvailable("com.samsung.util.Vibration")) {
            return 2;
        }
        if (isClassAvailable("com.motorola.multimedia.Vibrator") || isClassAvailable("com.motorola.graphics.j3d.Effect3D")) {
            return 4;
        }
        if (isClassAvailable("com.motorola.multimedia.Lighting") || isClassAvailable("com.motorola.multimedia.FunLight")) {
            return 4;
        }
        if (isClassAvailable("com.siemens.mp.io.File")) {
            return 5;
        }
        if (isClassAvailable("mmpp.media.MediaPlayer") || isClassAvailable("mmpp.phone.Phone")) {
            return 3;
        }
        if (isClassAvailable("mmpp.lang.MathFP") || isClassAvailable("mmpp.media.BackLight")) {
            return 3;
        }
        if (anyAppPropertySet(new String[]{"LGE-MIDlet-Display-Mode", "LGE-MIDlet-Display-Nav-Keypad", "LGE-MIDlet-Display-Original-Size", "LGE-MIDlet-Display-Upscaling", "LGE-MIDlet-Display-Indicator", "LGE-MIDlet-Run-On-Background", "LGE-MIDlet-Run-On-Flip-Close", "LGE-MIDlet-Run-On-Endkey", "LGE-MIDlet-Run-Type", "LGE-MIDlet-Mgr-User-Denied", "LGE-MIDlet-Mgr-Category"})) {
            return 3;
        }
        if (anyPropertySet(new String[]{"com.lge.batterylevel", "com.lge.flipopen", "com.lge.display.rotation", "com.lge.display.indicator", "com.lge.run.type", "com.lge.mgr.category", "com.lge.mgr.category.userfolder", "com.lge.virtualkeypad", "com.lge.lcdui.oemfont", "com.lge.lgjp", "com.lge.lgjp.option", "com.lge.inlinevirtualkeypad", "com.lge.display.indicator.default", "com.lge.lgjp.specification"})) {
            return 3;
        }
        return 127;
    }

    private boolean anyPropertySet(final String[] arr) {
        // Stops at the first value StringUtil.isEmpty accepts as non-empty; an empty array gives
        // false.
        for (int i = 0; i < arr.length; ++i) {
            final String value = System.getProperty(arr[i]);
            if (!StringUtil.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    private boolean anyAppPropertySet(final String[] arr) {
        // Same scan as anyPropertySet, but over application descriptor properties read through
        // AppServices.
        for (int i = 0; i < arr.length; ++i) {
            final String value = AppServices.getAppProperty(arr[i]);
            if (!StringUtil.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelectKey(int keyCode, int action) {
        // A key selects when its code equals DisplayBase.cursorWidth, which MainCanvas sends for
        // an OK command. It also selects when its game action equals DisplayBase.backKeyCode and
        // it is not a number key, so a digit key carrying that action does not select.
        return keyCode == DisplayBase.cursorWidth || (action == DisplayBase.backKeyCode && !StringUtil.isNumberKey(keyCode));
    }

    public boolean isBackKey(int keyCode, int action) {
        // DisplayBase.cursorHeight is the code MainCanvas sends for a BACK command. The action
        // argument is not used.
        return keyCode == DisplayBase.cursorHeight || keyCode == DisplayBase.upKeyCode;
    }

    public final String[] getSupportedFormats() {
        return new String[]{"image", "video", "camera"};
    }

    public void renderScreen(final ListScreen2 listScreenRef, final Painter g) {
        // Clears the whole screen to black, then draws the title and a bottom bar labelled Capture
        // and Back. Translation is reset before clipping so the clip, in screen coordinates,
        // confines later drawing to the band between the two bars.
        g.resetClip();
        g.setColor(0);
        g.fillRect(0, 0, DisplayBase2.screenWidth, DisplayBase2.screenHeight);
        listScreenRef.drawTitleBar(g, "2go");
        g.translate(0, ListScreen2.bottomBarY);
        ListScreen2.drawBarBackgroundAndLabels(g, "Capture", "Back", null, false);
        g.resetTranslation();
        g.setClip(0, ListScreen2.titleBarHeight, DisplayBase2.screenWidth, ListScreen2.bottomBarY - ListScreen2.titleBarHeight);
    }

    public int getBackKey() {
        return 8;
    }

    public final boolean isMultiTouch() {
        return false;
    }

    public final boolean isAutoRotate() {
        return false;
    }

    public final boolean isFullScreenMode() {
        return false;
    }

    public final boolean isSmoothScroll() {
        return false;
    }

    public final boolean isLowMemory() {
        return false;
    }

    public boolean isSamsung() {
        return getPlatformType() == 2;
    }

    public boolean hasCamera() {
        return getPlatformType() == 0;
    }

    private boolean isLge() {
        return getPlatformType() == 3;
    }

    private boolean isSonyEricsson() {
        return getPlatformType() == 1;
    }

    public boolean hasLocation() {
        return getPlatformType() == 4;
    }

    // The "B7" client, told by a platform name containing "BlackBerry".
    public boolean isAlternateClient() {
        return getPlatformType() == 6;
    }

    public boolean isPaused() {
        return true;
    }

    public void resetState() {
        // Only platform type 2 pauses, calling StringUtil.sleep with 500; every other type returns
        // at once.
        if (!isSamsung()) {
            return;
        }
        StringUtil.sleep(500);
    }

    public boolean hasNetworkAccess() {
        return false;
    }

    public boolean hasTouchScreen() {
        // Delegates to the screen's isVisible, which MidletPlatform answers with the canvas's
        // hasPointerEvents.
        return getScreen().isVisible();
    }

    public String getVersionString() {
        return null;
    }

    public boolean isSuspended() {
        // Operands are tested left to right and stop at the first true one. Because supportsMedia
        // returns true in this class, the result is true whenever hasTouchScreen returns, whatever
        // the size and memory values are.
        return hasTouchScreen() || supportsMedia() || DisplayBase2.screenWidth >= 320 || DisplayBase2.screenHeight >= 320 || Runtime.getRuntime().freeMemory() > 500000L;
    }

    public boolean isLandscape() {
        final int w = DisplayBase2.screenWidth;
        // A width of 0 means the size is not yet known and gives false; for example, 128 gives
        // true and 176 gives false.
        return w > 0 && w <= 160;
    }

    public int getScreenOrientation() {
        if (hasCamera()) {
            // Only platform type 0 gets a non-zero value, StringUtil.percentOf of the screen width
            // with 8; every other type gets 0.
            return StringUtil.percentOf(DisplayBase2.screenWidth, 8);
        }
        return 0;
    }

    public boolean isTouchEnabled() {
        return isSuspended();
    }

    public boolean isInitialized() {
        // A named full or limited QWERTY layout gives true. Any other non-empty layout gives true
        // only if the scancode and modifier properties both parse as integers. Integer.parseInt
        // throws NumberFormatException for a missing (null) property, which ends in false.
        final String keyboardType = System.getProperty("com.nokia.keyboard.type");
        if (!StringUtil.isEmpty(keyboardType)) {
            if (StringUtil.contains(new String[]{"FullKeyboard", "LimitedKeyboard4x10", "LimitedKeyboard3x11"}, keyboardType)) {
                return true;
            }
            try {
                Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
                Integer.parseInt(System.getProperty("com.nokia.key.modifier"));
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public boolean isDebugMode() {
        final String keyboardType = System.getProperty("com.nokia.keyboard.type");
        // Any one of four signs gives true: keyboard type None or OnekeyBack, the Nokia
        // VirtualKeyboard class, the LG nav-keypad application property, or the LG VirtualKeypad
        // class.
        if (StringUtil.contains(new String[]{"None", "OnekeyBack"}, keyboardType)) {
            return true;
        }
        if (isClassAvailable("com.nokia.mid.ui.VirtualKeyboard")) {
            return true;
        }
        if (anyAppPropertySet(new String[]{"LGE-MIDlet-Display-Nav-Keypad"})) {
            return true;
        }
        if (isClassAvailable("com.lge.virtualkeypad.VirtualKeypad")) {
            return true;
        }
        return false;
    }

    public boolean isAvailable() {
        return true;
    }

    public StreamConnection openConnection(final String s) throws IOException {
        // Opens read-write (3 is Connector.READ_WRITE). The last argument asks for timeout
        // exceptions; it is false only when the type is none of 0, 2 and 1 and the current
        // platform reports isAutoRotate.
        if (!hasCamera() && !isSamsung() && !isSonyEricsson() && AppServices.getPlatform().isAutoRotate()) {
            return (StreamConnection) Connector.open(s, 3, false);
        }
        return (StreamConnection) Connector.open(s, 3, true);
    }

    public void showNotification(final RoomInfo roomInfo, final String s, final long n, final int n2) {
    }

    public void dispatchEvent(final ContactEntry contactEntry) {
    }

    public boolean hasVibrator() {
        return false;
    }

    public boolean hasAudioRecording() {
        return false;
    }

}
