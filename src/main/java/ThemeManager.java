/*
 * Holds the app's visual theme as static state: fonts, dozens of colors, an icon sheet with tinted
 * and gray copies, an emoticon strip, cached large icons and a splash ad. loadTheme restores the
 * defaults, reads a persisted style blob, decodes its images and fills the colors from a
 * '|'-separated base-36 spec. The six style setters persist that blob once all six parts are
 * present. Downloads wait in pendingDownloads as chunk buffers keyed by a letter prefix plus an
 * id, and onDownloadChunk saves finished assets to the PersistentCache, where the getters and
 * loadResources read them later. Drawing helpers map integer codes to icon or banner tiles.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ThemeManager {
    /**
     * When true, drawIcon also outlines each icon it draws with a rectangle one pixel outside the
     * tile.
     */
    private static boolean DEBUG = false;
    private static PixelImage overlayImage;
    public static PixelImage frameImage;
    public static PixelImage backgroundImage;
    public static PixelImage headerImage;
    /**
     * Read from Settings when the class loads; setAvatarSize then keeps this field and Settings in
     * step.
     */
    public static int avatarSize = Settings.getProfilePicRes();
    /**
     * Filled by buildIconSheets: sheet tile 25 tinted with tint A, the same tile with tint B, then
     * tile 2 with tint A. drawIcon reaches them through codes 3000 to 3002.
     */
    private static PixelImage[] tintedIcons = new PixelImage[3];
    /**
     * Tinted copies of sheet tile 1, filled at entries 0 through 8 by buildIconSheets. drawIcon
     * reaches them through codes 2000 to 2008 and any 2000-range code that is not one of the fixed
     * sheet codes.
     */
    private static PixelImage[] scaledIcons = new PixelImage[11];
    /**
     * A horizontal strip of square tiles whose side is the strip's height, so tile i starts at x =
     * i * iconSize.
     */
    private static PixelImage iconSheet;
    private static PixelImage grayIconSheet;
    /**
     * iconSize and iconHeight are both set to the sheet height by setSheetBytes and stay 0 until a
     * sheet decodes.
     */
    private static int iconSize;
    private static int iconHeight;
    public static PixelImage highlightImage;
    private static PixelImage bannerImage;
    /**
     * Filled in the static block with the 44 keys "0.0." to "0.43."; the initial capacity matches
     * that count.
     */
    private static final Hashtable colorIndexMap = new Hashtable<>(44);
    /**
     * Six slots, loaded lazily from the store by the getters or, for slot 2, refreshed by a
     * finished download. largeIconIds holds the prefixed id for each slot.
     */
    private static PixelImage[] largeIcons;
    private static String[] largeIconIds;
    /**
     * backgroundBytes through styleSpec form the pending style. The setters fill them one at a
     * time, and saveStyle writes them to the store and clears them once all six are non-null.
     * loadStyle refills them for loadTheme.
     */
    private static byte[] backgroundBytes;
    private static byte[] headerBytes;
    private static byte[] paletteBytes;
    private static byte[] frameBytes;
    private static String styleName;
    private static String styleSpec;
    /**
     * Prefixed download ids ("E" or "I" followed by digits). The getters refresh them from the
     * store and the begin*Download methods replace them.
     */
    private static String emoSmallId;
    private static String emoMediumId;
    private static String emoLargeId;
    private static String iconId;
    private static String splashKey;
    private static PersistentCache assetStore;
    /**
     * Maps a prefix letter plus numeric id to its ChunkBuffer. onDownloadChunk finds buffers here,
     * and applyIconDownload empties the whole table.
     */
    private static final Hashtable pendingDownloads;
    private static boolean splashEnabled;
    /**
     * Set when splash bytes are stored, or found with an ad id by loadSplashBytes; cleared only by
     * clearSplash.
     */
    private static boolean splashReady;
    /**
     * Size key (8, 0 or 16) whose emoticon strip is in bannerImage. It starts at -1, so the first
     * ensureEmoticonsLoaded call always loads.
     */
    private static int loadedSlot;
    public static final Font2 smallStyle;
    public static final Font2 smallStyleAlt;
    public static final Font2 smallStylePress;
    public static final Font2 plainStyle;
    public static final Font2 plainStyleAlt;
    public static final Font2 largeStyle;
    public static final Font2 largeStyleAlt;
    public static final Font2 plainStyleBold;
    public static final Font2 plainStyleAccent;
    public static final Font2 plainStylePress;
    public static final Font2 defaultStyle;
    public static final int baseSize;
    public static final int halfSize;
    /**
     * Stays null until selectSize runs; getCurrentStyle falls back to the small or plain font
     * until then.
     */
    private static Font2 primaryStyle;
    public static Font2 secondaryStyle;
    public static Font2 quaternaryStyle;
    public static Font2 tertiaryStyle;
    private static final Font2 smallStyleCopy;
    private static final Font2 smallStyleAltCopy;
    private static final Font2 smallAccentStyle;
    private static final Font2 smallPressStyleCopy;
    private static final Font2 plainStyleDefault;
    private static final Font2 plainStyleAltDefault;
    private static final Font2 plainAccentStyle;
    private static final Font2 plainPressStyleCopy;
    private static final Font2 largeStyleCopy;
    private static final Font2 largeStyleAltCopy;
    private static final Font2 largeAccentStyleCopy;
    private static final Font2 largePressStyleCopy;
    public static final Font2 plainStyleShared;
    public static final Font2 plainStyleAltShared;
    /**
     * Read once when the class loads. It chooses the small fonts over the plain ones in pickStyle,
     * pickStyleAlt, getPlainStyle, getPlainStyleAlt and getCurrentStyle.
     */
    private static boolean useAltStyles;
    private static final int[] styleKeys;
    public static final String[] sizeNames;
    public static final String[] colorNames;
    /**
     * 0 before any reset, 1 after resetDefaults, and 2 once loadTheme keeps a stored theme; the
     * legacy checked-tab color depends on it.
     */
    private static int loadStage;
    /**
     * Cursor into styleFields for readNextInt, set to 0 before and after each parse.
     */
    private static int pos;
    /**
     * True when the spec had 107 fields, which carry the tab, list, soft-key, accent and dialog
     * colors. With 35 fields, those getters fall back to base colors, fixed values or 0.
     */
    private static boolean extendedLayout;
    private static String[] styleFields;
    /**
     * Only entries 2 and 3 are read, as tint A and tint B.
     */
    private static final int[] tints;
    private static int panelColor;
    private static int frameColor;
    private static int textColor;
    private static int linkColor;
    private static int borderColor;
    private static int highlightColor;
    private static int shadowColor;
    private static int dividerColor;
    private static int hoverColor;
    private static int selectColor;
    private static int pressColor;
    private static int iconTint;
    private static int baseColor;
    private static int disabledColor;
    private static int dimColor;
    private static int scrollColor;
    private static int trackColor;
    private static int thumbColor;
    private static int menuColor;
    private static int menuTextColor;
    private static int cursorColor;
    /**
     * Public, and resetDefaults replaces it with a new array, so a caller holding the old array
     * keeps the old values. loadTheme then overwrites the entries of the new array in place.
     */
    public static int[] palette;
    private static int tabActiveColor;
    private static int tabActiveTextColor;
    private static int tabActiveAltColor;
    private static int tabInactiveColor;
    private static int tabInactiveTextColor;
    private static int tabInactiveAltColor;
    private static int toolbarColor;
    private static int toolbarTextColor;
    private static int toolbarIconColor;
    private static int toolbarAltColor;
    private static int statusColor;
    private static int statusTextColor;
    private static int statusIconColor;
    private static int statusAltColor;
    private static int listColor;
    private static int listItemColor;
    private static int listItemTextColor;
    private static int listItemAltColor;
    private static int listSelectedColor;
    private static int listSelectedTextColor;
    private static int listSelectedAltColor;
    private static int listHeaderColor;
    private static int listHeaderTextColor;
    private static int listHeaderAltColor;
    private static int buttonColor;
    private static int buttonTextColor;
    private static int buttonFaceColor;
    private static int softKeyColor;
    private static int softKeyTextColor;
    private static int softKeyFaceColor;
    private static int softKeyAltColor;
    private static int softKeyIconColor;
    private static int softKeyHighlight;
    private static int menuHighlightColor;
    private static int menuAltColor;
    private static int menuBorderColor;
    private static int altBaseColor;
    private static int scrollbarAltColor;
    private static int scrollbarThumbColor;
    private static int scrollbarTrackColor;
    private static int scrollbarBorderColor;
    private static int accent1Color;
    private static int altAccent1Color;
    private static int accent2Color;
    private static int altAccent2Color;
    private static int accent3Color;
    private static int altAccent3Color;
    private static int accent4Color;
    private static int altAccent4Color;
    private static int accent5Color;
    private static int altAccent5Color;
    private static int accent6Color;
    private static int altAccent6Color;
    private static int accent7Color;
    private static int altAccent7Color;
    private static int accent8Color;
    private static int altAccent8Color;
    private static int focusColor;
    private static int dialogColor;
    private static int dialogTextColor;
    private static int dialogIconColor;
    private static int tooltipColor;
    private static int titleColor;
    private static int subtitleColor;
    private static int accentColor;
    private static int infoColor;
    private static int infoAltColor;
    private static int warnColor;
    private static int errorColor;
    private static int successColor;
    private static int noticeColor;
    private static int footerColor;

    static {
        // A key "0.N." maps to N for N from 0 to 43; lookupColorIndex trims its input and looks it
        // up here.
        colorIndexMap.put("0.0.", new Integer(0));
        colorIndexMap.put("0.1.", new Integer(1));
        colorIndexMap.put("0.2.", new Integer(2));
        colorIndexMap.put("0.3.", new Integer(3));
        colorIndexMap.put("0.4.", new Integer(4));
        colorIndexMap.put("0.5.", new Integer(5));
        colorIndexMap.put("0.6.", new Integer(6));
        colorIndexMap.put("0.7.", new Integer(7));
        colorIndexMap.put("0.8.", new Integer(8));
        colorIndexMap.put("0.9.", new Integer(9));
        colorIndexMap.put("0.10.", new Integer(10));
        colorIndexMap.put("0.11.", new Integer(11));
        colorIndexMap.put("0.12.", new Integer(12));
        colorIndexMap.put("0.13.", new Integer(13));
        colorIndexMap.put("0.14.", new Integer(14));
        colorIndexMap.put("0.15.", new Integer(15));
        colorIndexMap.put("0.16.", new Integer(16));
        colorIndexMap.put("0.17.", new Integer(17));
        colorIndexMap.put("0.18.", new Integer(18));
        colorIndexMap.put("0.19.", new Integer(19));
        colorIndexMap.put("0.20.", new Integer(20));
        colorIndexMap.put("0.21.", new Integer(21));
        colorIndexMap.put("0.22.", new Integer(22));
        colorIndexMap.put("0.23.", new Integer(23));
        colorIndexMap.put("0.24.", new Integer(24));
        colorIndexMap.put("0.25.", new Integer(25));
        colorIndexMap.put("0.26.", new Integer(26));
        colorIndexMap.put("0.27.", new Integer(27));
        colorIndexMap.put("0.28.", new Integer(28));
        colorIndexMap.put("0.29.", new Integer(29));
        colorIndexMap.put("0.30.", new Integer(30));
        colorIndexMap.put("0.31.", new Integer(31));
        colorIndexMap.put("0.32.", new Integer(32));
        colorIndexMap.put("0.33.", new Integer(33));
        colorIndexMap.put("0.34.", new Integer(34));
        colorIndexMap.put("0.35.", new Integer(35));
        colorIndexMap.put("0.36.", new Integer(36));
        colorIndexMap.put("0.37.", new Integer(37));
        colorIndexMap.put("0.38.", new Integer(38));
        colorIndexMap.put("0.39.", new Integer(39));
        colorIndexMap.put("0.40.", new Integer(40));
        colorIndexMap.put("0.41.", new Integer(41));
        colorIndexMap.put("0.42.", new Integer(42));
        colorIndexMap.put("0.43.", new Integer(43));
        // Six slots each: getMediumIcon uses 0 and 1, getLargeIconFirst uses 2, getLargeIcon uses
        // 3 and 4, and getLargeIconSecond uses 5.
        ThemeManager.largeIcons = new PixelImage[6];
        ThemeManager.largeIconIds = new String[6];
        // Opened once when the class loads. All persisted theme, splash, emoticon and icon data
        // goes through this store under fixed string keys.
        assetStore = PersistentCache.getInstance("assets", false, true);
        pendingDownloads = new Hashtable<>();
        loadedSlot = -1;
        // The third argument is the size key (8, 0 or 16) that styleKeys and the select*Style
        // methods switch on; the second picks the variant.
        smallStyle = AppServices.getFont(0, 0, 8);
        smallStyleAlt = AppServices.getFont(0, 1, 8);
        smallStylePress = AppServices.getFont(0, 2, 8);
        plainStyle = AppServices.getFont(0, 0, 0);
        plainStyleAlt = AppServices.getFont(0, 1, 0);
        largeStyle = AppServices.getFont(0, 0, 16);
        largeStyleAlt = AppServices.getFont(0, 1, 16);
        plainStyleBold = AppServices.getFont(0, 1, 0);
        plainStyleAccent = AppServices.getFont(0, 4, 0);
        plainStylePress = AppServices.getFont(0, 2, 0);
        // Fixed when the class loads, unlike getDefaultStyle, which asks the platform on every
        // call.
        defaultStyle = (AppServices.getPlatform().prefersMediumFont() ? ThemeManager.plainStyleAlt : ThemeManager.smallStyleAlt);
        // Half the small font height, raised to at least 7, then scaled. For example, a small
        // height of 12 gives 6, raised to 7 and passed to scaleSize; halfSize is half of that
        // result, rounded down.
        baseSize = StringUtil.scaleSize(Math.max(ThemeManager.smallStyle.getHeight() >> 1, 7));
        halfSize = ThemeManager.baseSize >> 1;
        // The *Copy and *Default fields point at the same Font2 objects as the public styles. The
        // ones built here by getFont come from separate calls.
        smallStyleCopy = ThemeManager.smallStyle;
        smallStyleAltCopy = ThemeManager.smallStyleAlt;
        smallAccentStyle = AppServices.getFont(0, 4, 8);
        smallPressStyleCopy = ThemeManager.smallStylePress;
        plainStyleDefault = ThemeManager.plainStyle;
        plainStyleAltDefault = ThemeManager.plainStyleAlt;
        plainAccentStyle = AppServices.getFont(0, 4, 0);
        plainPressStyleCopy = AppServices.getFont(0, 2, 0);
        largeStyleCopy = ThemeManager.largeStyle;
        largeStyleAltCopy = ThemeManager.largeStyleAlt;
        largeAccentStyleCopy = AppServices.getFont(0, 4, 16);
        largePressStyleCopy = AppServices.getFont(0, 2, 16);
        plainStyleShared = ThemeManager.plainStyle;
        plainStyleAltShared = ThemeManager.plainStyleAlt;
        useAltStyles = AppServices.getPlatform().useSmallFonts();
        // Index 0/1/2 (Small/Medium/Large) maps to size keys 8/0/16. The same order is used by
        // selectSize and ensureEmoticonsLoaded.
        styleKeys = new int[] { 8, 0, 16 };
        sizeNames = new String[] { "Small", "Medium", "Large" };
        colorNames = new String[] { "Default", "Red", "Green", "Blue", "Pink", "Maroon", "Yellow", "Purple", "Orange" };
        // Starts true, so the extended getters return their default fields until a 35-field spec
        // is parsed.
        ThemeManager.extendedLayout = true;
        tints = new int[] { 13200, 13200, 21000, 19500 };
        // These defaults match resetDefaults value for value, and a change to one list belongs in
        // the other.
        ThemeManager.panelColor = 16777215;
        ThemeManager.frameColor = 16777215;
        ThemeManager.textColor = 9868950;
        ThemeManager.linkColor = 9868950;
        ThemeManager.borderColor = 3355443;
        ThemeManager.highlightColor = 16777215;
        ThemeManager.dividerColor = 0;
        ThemeManager.hoverColor = 0;
        ThemeManager.selectColor = 1540014;
        ThemeManager.pressColor = 1071738;
        ThemeManager.iconTint = 10540905;
        ThemeManager.baseColor = 15592682;
        ThemeManager.disabledColor = 3355443;
        ThemeManager.dimColor = 3355443;
        ThemeManager.scrollColor = 6137630;
        ThemeManager.trackColor = 5941507;
        ThemeManager.thumbColor = 5941507;
        ThemeManager.menuColor = 16777215;
        ThemeManager.menuTextColor = 1344719;
        ThemeManager.cursorColor = 65280;
        // Ten entries; loadTheme reads exactly palette.length fields into them.
        palette = new int[] { 3355443, 16547449, 6868075, 8494563, 16550139, 12415870, 14401608, 11889627, 15767339, 8421504 };
        ThemeManager.tabActiveColor = 10540905;
        ThemeManager.tabActiveTextColor = 3355443;
        ThemeManager.tabActiveAltColor = 8831047;
        ThemeManager.tabInactiveColor = 12237498;
        ThemeManager.tabInactiveTextColor = 3355443;
        ThemeManager.tabInactiveAltColor = 9605778;
        ThemeManager.toolbarColor = 12375262;
        ThemeManager.toolbarTextColor = 3355443;
        ThemeManager.toolbarIconColor = 4023669;
        ThemeManager.toolbarAltColor = 16777215;
        ThemeManager.statusColor = 12375262;
        ThemeManager.statusTextColor = 3355443;
        ThemeManager.statusIconColor = 6710886;
        ThemeManager.statusAltColor = 6710886;
        ThemeManager.listColor = 3355443;
        ThemeManager.listItemColor = 14540253;
        ThemeManager.listItemTextColor = 3355443;
        ThemeManager.listItemAltColor = 9605778;
        ThemeManager.listSelectedColor = 13100175;
        ThemeManager.listSelectedTextColor = 3355443;
        ThemeManager.listSelectedAltColor = 8831047;
        ThemeManager.listHeaderColor = 12237498;
        ThemeManager.listHeaderTextColor = 3355443;
        ThemeManager.listHeaderAltColor = 9605778;
        ThemeManager.buttonColor = 3355443;
        ThemeManager.buttonTextColor = 9013641;
        ThemeManager.buttonFaceColor = 16777215;
        ThemeManager.softKeyColor = 13100175;
        ThemeManager.softKeyTextColor = 4934475;
        ThemeManager.softKeyFaceColor = 9878894;
        ThemeManager.softKeyAltColor = 12440797;
        ThemeManager.softKeyIconColor = 4934475;
        ThemeManager.softKeyHighlight = 6524316;
        ThemeManager.menuHighlightColor = 11579568;
        ThemeManager.menuAltColor = 11579568;
        ThemeManager.menuBorderColor = 14540253;
        ThemeManager.altBaseColor = 3355443;
        ThemeManager.scrollbarAltColor = 13421772;
        ThemeManager.scrollbarThumbColor = 13421772;
        ThemeManager.scrollbarTrackColor = 3355443;
        ThemeManager.scrollbarBorderColor = 13421772;
        ThemeManager.accent1Color = 16572639;
        ThemeManager.altAccent1Color = 16299956;
        ThemeManager.accent2Color = 12314045;
        ThemeManager.altAccent2Color = 10213790;
        ThemeManager.accent3Color = 14475004;
        ThemeManager.altAccent3Color = 11843832;
        ThemeManager.accent4Color = 16573179;
        ThemeManager.altAccent4Color = 16300790;
        ThemeManager.accent5Color = 15188175;
        ThemeManager.altAccent5Color = 14129071;
        ThemeManager.accent6Color = 16116941;
        ThemeManager.altAccent6Color = 14401105;
        ThemeManager.accent7Color = 13417180;
        ThemeManager.altAccent7Color = 11177157;
        ThemeManager.accent8Color = 15718588;
        ThemeManager.altAccent8Color = 15123352;
        ThemeManager.focusColor = 13421772;
        ThemeManager.dialogColor = 13882321;
        ThemeManager.dialogTextColor = 9473934;
        ThemeManager.dialogIconColor = 12303033;
        ThemeManager.tooltipColor = 15658734;
        ThemeManager.titleColor = 9878894;
        ThemeManager.subtitleColor = 10540905;
        ThemeManager.accentColor = 10540905;
        ThemeManager.infoColor = 9878894;
        ThemeManager.infoAltColor = 10540905;
        ThemeManager.warnColor = 14540253;
        ThemeManager.errorColor = 6458526;
        ThemeManager.successColor = 6458526;
        ThemeManager.noticeColor = 14540253;
        ThemeManager.footerColor = 3355443;
    }

    /** Fonts of the shortcut help: bold titles over plain entries. */
    public static final Font2 headingFont = ThemeManager.plainStyleBold;
    /**
     * Static initializers run in textual order, so these run after the static block above.
     * pickStyleAlt below therefore already sees useAltStyles and the fonts it returns.
     */
    public static final Font2 itemFont = ThemeManager.plainStyle;
    /** TextItem height: the taller, focused label style. */
    public static final Font2 itemStyle = pickStyleAlt(true);
    /** Screen bars whose heights the "V" report sends. */
    public static final Bar headerBar = new Bar(true);
    public static final Bar footerBar = new Bar(false);
    /**
     * The same object as footerBar, so both report the bottom bar height.
     */
    public static final Bar navBar = ThemeManager.footerBar;
    /**
     * Zero until setAdsPeriod runs; refreshAds treats zero or less as ads turned off.
     */
    private static int adsPeriod;

    /** A screen bar: the title bar at the top or the soft-key bar at the bottom of ListScreen2. */
    static final class Bar {
        /**
         * Chooses which ListScreen2 height getHeight reports.
         */
        private final boolean top;

        Bar(final boolean top) {
            this.top = top;
        }

        /**
         * Reads the height on every call, so the value follows whatever layoutForScreenSize last
         * set.
         */
        public int getHeight() {
            return this.top ? ListScreen2.titleBarHeight : ListScreen2.bottomBarHeight;
        }
    }

    public static Bar getTopBar() {
        return ThemeManager.headerBar;
    }

    public static Bar getBottomBar() {
        return ThemeManager.footerBar;
    }

    public static int getHighlightColor() {
        return ThemeManager.highlightColor;
    }

    public static int getHeadingColor() {
        return ThemeManager.titleColor;
    }

    /** Shows the stored splash ad, if one is ready, as a finished splash download does. */
    public static void showRegistrationSplash() {
        if (isSplashReady()) {
            // loadSplashBytes can clear the splash when no ad id is stored; it then returns null,
            // which is passed on to decodeImage.
            Ads.loadingScreen.showLoading(AppServices.decodeImage(loadSplashBytes()), AppEvent.emptyEvent85(), getSplashUrl(), getSplashTimeout());
        }
    }

    public static void setAdsPeriod(final int period) {
        ThemeManager.adsPeriod = period;
    }

    /** A zero ad period turns ads off: the stored splash ad is dropped. */
    public static void refreshAds() {
        // Zero or negative means no ads, so every stored splash key is deleted and splashReady
        // goes false.
        if (ThemeManager.adsPeriod <= 0) {
            clearSplash();
        }
    }

    /**
     * Restores every color to the static defaults, sets loadStage to 1 and re-lays out the list
     * screen. extendedLayout, the fonts and the images are left as they were.
     */
    public static void resetDefaults() {
        ThemeManager.loadStage = 1;
        ThemeManager.panelColor = 16777215;
        ThemeManager.frameColor = 16777215;
        ThemeManager.textColor = 9868950;
        ThemeManager.linkColor = 9868950;
        ThemeManager.borderColor = 3355443;
        ThemeManager.highlightColor = 16777215;
        ThemeManager.dividerColor = 0;
        ThemeManager.hoverColor = 0;
        ThemeManager.selectColor = 1540014;
        ThemeManager.pressColor = 1071738;
        ThemeManager.iconTint = 10540905;
        ThemeManager.baseColor = 15592682;
        ThemeManager.disabledColor = 3355443;
        ThemeManager.dimColor = 3355443;
        ThemeManager.scrollColor = 6137630;
        ThemeManager.trackColor = 5941507;
        ThemeManager.thumbColor = 5941507;
        ThemeManager.menuColor = 16777215;
        ThemeManager.menuTextColor = 1344719;
        ThemeManager.cursorColor = 65280;
        // A fresh array, so edits loadTheme made to the previous palette array do not carry over.
        ThemeManager.palette = new int[] { 3355443, 16547449, 6868075, 8494563, 16550139, 12415870, 14401608, 11889627, 15767339, 8421504 };
        ThemeManager.tabActiveColor = 10540905;
        ThemeManager.tabActiveTextColor = 3355443;
        ThemeManager.tabActiveAltColor = 8831047;
        ThemeManager.tabInactiveColor = 12237498;
        ThemeManager.tabInactiveTextColor = 3355443;
        ThemeManager.tabInactiveAltColor = 9605778;
        ThemeManager.toolbarColor = 12375262;
        ThemeManager.toolbarTextColor = 3355443;
        ThemeManager.toolbarIconColor = 4023669;
        ThemeManager.toolbarAltColor = 16777215;
        ThemeManager.statusColor = 12375262;
        ThemeManager.statusTextColor = 3355443;
        ThemeManager.statusIconColor = 6710886;
        ThemeManager.statusAltColor = 6710886;
        ThemeManager.listColor = 3355443;
        ThemeManager.listItemColor = 14540253;
        ThemeManager.listItemTextColor = 3355443;
        ThemeManager.listItemAltColor = 9605778;
        ThemeManager.listSelectedColor = 13100175;
        ThemeManager.listSelectedTextColor = 3355443;
        ThemeManager.listSelectedAltColor = 8831047;
        ThemeManager.listHeaderColor = 12237498;
        ThemeManager.listHeaderTextColor = 3355443;
        ThemeManager.listHeaderAltColor = 9605778;
        ThemeManager.buttonColor = 3355443;
        ThemeManager.buttonTextColor = 9013641;
        ThemeManager.buttonFaceColor = 16777215;
        ThemeManager.softKeyColor = 13100175;
        ThemeManager.softKeyTextColor = 4934475;
        ThemeManager.softKeyFaceColor = 9878894;
        ThemeManager.softKeyAltColor = 12440797;
        ThemeManager.softKeyIconColor = 4934475;
        ThemeManager.softKeyHighlight = 6524316;
        ThemeManager.menuHighlightColor = 11579568;
        ThemeManager.menuAltColor = 11579568;
        ThemeManager.menuBorderColor = 14540253;
        ThemeManager.altBaseColor = 3355443;
        ThemeManager.scrollbarAltColor = 13421772;
        ThemeManager.scrollbarThumbColor = 13421772;
        ThemeManager.scrollbarTrackColor = 3355443;
        ThemeManager.scrollbarBorderColor = 13421772;
        ThemeManager.accent1Color = 16572639;
        ThemeManager.altAccent1Color = 16299956;
        ThemeManager.accent2Color = 12314045;
        ThemeManager.altAccent2Color = 10213790;
        ThemeManager.accent3Color = 14475004;
        ThemeManager.altAccent3Color = 11843832;
        ThemeManager.accent4Color = 16573179;
        ThemeManager.altAccent4Color = 16300790;
        ThemeManager.accent5Color = 15188175;
        ThemeManager.altAccent5Color = 14129071;
        ThemeManager.accent6Color = 16116941;
        ThemeManager.altAccent6Color = 14401105;
        ThemeManager.accent7Color = 13417180;
        ThemeManager.altAccent7Color = 11177157;
        ThemeManager.accent8Color = 15718588;
        ThemeManager.altAccent8Color = 15123352;
        ThemeManager.focusColor = 13421772;
        ThemeManager.dialogColor = 13882321;
        ThemeManager.dialogTextColor = 9473934;
        ThemeManager.dialogIconColor = 12303033;
        ThemeManager.tooltipColor = 15658734;
        ThemeManager.titleColor = 9878894;
        ThemeManager.subtitleColor = 10540905;
        ThemeManager.accentColor = 10540905;
        ThemeManager.infoColor = 9878894;
        ThemeManager.infoAltColor = 10540905;
        ThemeManager.warnColor = 14540253;
        ThemeManager.errorColor = 6458526;
        ThemeManager.successColor = 6458526;
        ThemeManager.noticeColor = 14540253;
        ThemeManager.footerColor = 3355443;
        // Re-laid out here, so every caller of resetDefaults gets the layout refresh.
        ListScreen2.layoutForScreenSize();
    }

    /**
     * Restores the defaults, pulls the stored style blob into the six fields and applies it. A
     * missing or undecodable background, a null or wrongly sized spec, a missing name, or any
     * throwable ends with the defaults back and loadStage at 1; success leaves loadStage at 2.
     * Every path clears the six style fields at the end, so the blob is held in memory only during
     * this call; the stored copy stays until deleteStyle.
     */
    public static void loadTheme() {
        resetDefaults();
        loadStyle();
        // Set before parsing. Every failure path below calls resetDefaults, which puts the stage
        // back to 1.
        ThemeManager.loadStage = 2;
        ThemeManager.pos = 0;
        try {
            // The background image gates the whole theme: without its bytes, or when it fails to
            // decode, nothing else is read.
            if (ThemeManager.backgroundBytes == null) {
                resetDefaults();
                ListScreen2.layoutForScreenSize();
                clearStyleFields();
                return;
            }
            ThemeManager.backgroundImage = AppServices.decodeImage(ThemeManager.backgroundBytes);
            if (ThemeManager.backgroundImage == null) {
                resetDefaults();
                ListScreen2.layoutForScreenSize();
                clearStyleFields();
                return;
            }
            ThemeManager.headerImage = AppServices.decodeImage(ThemeManager.headerBytes);
            // The first five colors taken from the palette image set the accent, title, subtitle,
            // info and infoAlt colors; an extended spec later overwrites all five.
            final int[] colors = StringUtil.extractColors(AppServices.decodeImage(ThemeManager.paletteBytes));
            ThemeManager.titleColor = colors[1];
            ThemeManager.subtitleColor = colors[2];
            ThemeManager.accentColor = colors[0];
            ThemeManager.infoColor = colors[3];
            ThemeManager.infoAltColor = colors[4];
            ThemeManager.frameImage = AppServices.decodeImage(ThemeManager.frameBytes);
            // An unparsed or null spec gives null here and falls back to the defaults.
            ThemeManager.styleFields = StringUtil.split(ThemeManager.styleSpec, '|');
            if (ThemeManager.styleFields == null) {
                resetDefaults();
                ListScreen2.layoutForScreenSize();
                clearStyleFields();
                return;
            }
            // Assigned before the length check, so a rejected spec of any other length also leaves
            // extendedLayout false.
            ThemeManager.extendedLayout = (ThemeManager.styleFields.length == 107);
            if (!ThemeManager.extendedLayout && ThemeManager.styleFields.length != 35) {
                resetDefaults();
                ListScreen2.layoutForScreenSize();
                clearStyleFields();
                return;
            }
            // Field order, counted: 2 skipped, 19 base colors, 2 skipped, then menu text and
            // cursor, then 10 palette entries, for 35 in all. The extended block below adds 72
            // more, for 107.
            readNextInt();
            readNextInt();
            ThemeManager.panelColor = readNextInt();
            ThemeManager.frameColor = readNextInt();
            ThemeManager.textColor = readNextInt();
            ThemeManager.linkColor = readNextInt();
            ThemeManager.borderColor = readNextInt();
            ThemeManager.highlightColor = readNextInt();
            ThemeManager.shadowColor = readNextInt();
            ThemeManager.dividerColor = readNextInt();
            ThemeManager.hoverColor = readNextInt();
            ThemeManager.selectColor = readNextInt();
            ThemeManager.pressColor = readNextInt();
            ThemeManager.iconTint = readNextInt();
            ThemeManager.baseColor = readNextInt();
            ThemeManager.disabledColor = readNextInt();
            ThemeManager.dimColor = readNextInt();
            ThemeManager.scrollColor = readNextInt();
            ThemeManager.trackColor = readNextInt();
            ThemeManager.thumbColor = readNextInt();
            ThemeManager.menuColor = readNextInt();
            // These two fields are consumed only to keep the cursor aligned with the layout.
            readNextInt();
            readNextInt();
            ThemeManager.menuTextColor = readNextInt();
            ThemeManager.cursorColor = readNextInt();
            // palette.length is 10 here, because resetDefaults above replaced the array.
            for (int n = 0; n < ThemeManager.palette.length; ++n) {
                ThemeManager.palette[n] = readNextInt();
            }
            if (ThemeManager.extendedLayout) {
                ThemeManager.tabActiveColor = readNextInt();
                ThemeManager.tabActiveTextColor = readNextInt();
                ThemeManager.tabActiveAltColor = readNextInt();
                ThemeManager.tabInactiveColor = readNextInt();
                ThemeManager.tabInactiveTextColor = readNextInt();
                ThemeManager.tabInactiveAltColor = readNextInt();
                ThemeManager.toolbarColor = readNextInt();
                ThemeManager.toolbarTextColor = readNextInt();
                ThemeManager.toolbarIconColor = readNextInt();
                ThemeManager.toolbarAltColor = readNextInt();
                ThemeManager.statusColor = readNextInt();
                ThemeManager.statusTextColor = readNextInt();
                ThemeManager.statusIconColor = readNextInt();
                ThemeManager.statusAltColor = readNextInt();
                ThemeManager.listColor = readNextInt();
                ThemeManager.listItemColor = readNextInt();
                ThemeManager.listItemTextColor = readNextInt();
                ThemeManager.listItemAltColor = readNextInt();
                ThemeManager.listSelectedColor = readNextInt();
                ThemeManager.listSelectedTextColor = readNextInt();
                ThemeManager.listSelectedAltColor = readNextInt();
                ThemeManager.listHeaderColor = readNextInt();
                ThemeManager.listHeaderTextColor = readNextInt();
                ThemeManager.listHeaderAltColor = readNextInt();
                ThemeManager.buttonColor = readNextInt();
                ThemeManager.buttonTextColor = readNextInt();
                ThemeManager.buttonFaceColor = readNextInt();
                ThemeManager.softKeyColor = readNextInt();
                ThemeManager.softKeyTextColor = readNextInt();
                ThemeManager.softKeyFaceColor = readNextInt();
                ThemeManager.softKeyAltColor = readNextInt();
                ThemeManager.softKeyIconColor = readNextInt();
                ThemeManager.softKeyHighlight = readNextInt();
                ThemeManager.menuHighlightColor = readNextInt();
                ThemeManager.menuAltColor = readNextInt();
                ThemeManager.menuBorderColor = readNextInt();
                ThemeManager.altBaseColor = readNextInt();
                ThemeManager.scrollbarAltColor = readNextInt();
                ThemeManager.scrollbarThumbColor = readNextInt();
                ThemeManager.scrollbarTrackColor = readNextInt();
                ThemeManager.scrollbarBorderColor = readNextInt();
                ThemeManager.accent1Color = readNextInt();
                ThemeManager.altAccent1Color = readNextInt();
                ThemeManager.accent2Color = readNextInt();
                ThemeManager.altAccent2Color = readNextInt();
                ThemeManager.accent3Color = readNextInt();
                ThemeManager.altAccent3Color = readNextInt();
                ThemeManager.accent4Color = readNextInt();
                ThemeManager.altAccent4Color = readNextInt();
                ThemeManager.accent5Color = readNextInt();
                ThemeManager.altAccent5Color = readNextInt();
                ThemeManager.accent6Color = readNextInt();
                ThemeManager.altAccent6Color = readNextInt();
                ThemeManager.accent7Color = readNextInt();
                ThemeManager.altAccent7Color = readNextInt();
                ThemeManager.accent8Color = readNextInt();
                ThemeManager.altAccent8Color = readNextInt();
                ThemeManager.focusColor = readNextInt();
                ThemeManager.dialogColor = readNextInt();
                ThemeManager.dialogTextColor = readNextInt();
                ThemeManager.dialogIconColor = readNextInt();
                ThemeManager.tooltipColor = readNextInt();
                ThemeManager.titleColor = readNextInt();
                ThemeManager.subtitleColor = readNextInt();
                ThemeManager.accentColor = readNextInt();
                ThemeManager.infoColor = readNextInt();
                ThemeManager.infoAltColor = readNextInt();
                ThemeManager.warnColor = readNextInt();
                ThemeManager.errorColor = readNextInt();
                ThemeManager.successColor = readNextInt();
                ThemeManager.noticeColor = readNextInt();
                ThemeManager.footerColor = readNextInt();
            }
            // Checked only after every color has been read, so a spec without a name throws away
            // what was just parsed.
            if (ThemeManager.styleName == null) {
                resetDefaults();
                ListScreen2.layoutForScreenSize();
                clearStyleFields();
                return;
            }
        }
        catch (Throwable t) {
            // Catches a field that is not valid base 36 (NumberFormatException), a short field
            // list, or a decode failure. resetDefaults already re-lays out the screen.
            resetDefaults();
            clearStyleFields();
        }
        finally {
            // Runs on every path, including the early returns, so a later readNextInt call without
            // a new split returns 0.
            ThemeManager.styleFields = null;
            ThemeManager.pos = 0;
        }
        // Reached after success or after the catch. The early returns skip these lines but run the
        // same two steps themselves.
        ListScreen2.layoutForScreenSize();
        clearStyleFields();
    }

    // Parses the next style field as a base-36 number.
    private static int readNextInt() {
        if (ThemeManager.styleFields == null) {
            return 0;
        }
        // For example, "ff" gives 15*36+15 = 555. Running past the last field throws
        // ArrayIndexOutOfBoundsException, which loadTheme catches.
        return Integer.parseInt(ThemeManager.styleFields[ThemeManager.pos++], 36);
    }

    public static int getBaseColor() {
        return ThemeManager.baseColor;
    }

    public static int getBaseColorAlt() {
        return ThemeManager.baseColor;
    }

    public static int getSplashBgColor() {
        return 12182697;
    }

    public static int getErrorRed() {
        return 16711680;
    }

    public static int getTintA() {
        return ThemeManager.tints[2];
    }

    public static int getTintB() {
        return ThemeManager.tints[3];
    }

    public static int getPanelColor() {
        return ThemeManager.panelColor;
    }

    public static int getSelectColor() {
        return ThemeManager.selectColor;
    }

    public static int getPressColor() {
        return ThemeManager.pressColor;
    }

    public static int getDividerColor() {
        return ThemeManager.dividerColor;
    }

    public static int getHoverColor() {
        return ThemeManager.hoverColor;
    }

    public static int getGrayColor() {
        return 4473924;
    }

    public static int getIconTint() {
        return ThemeManager.iconTint;
    }

    public static int getScrollbarThumbColor() {
        return ThemeManager.scrollbarThumbColor;
    }

    public static int getScrollbarTrackColor() {
        return ThemeManager.scrollbarTrackColor;
    }

    public static int getScrollbarBorderColor() {
        return ThemeManager.scrollbarBorderColor;
    }

    public static int getDefaultColor() {
        return ThemeManager.baseColor;
    }

    public static int getDisabledColor() {
        return ThemeManager.disabledColor;
    }

    public static int getDimColor() {
        return ThemeManager.dimColor;
    }

    public static int getMutedColor() {
        return 6458526;
    }

    public static int getMutedAltColor() {
        return 6458526;
    }

    public static int getMutedBorderColor() {
        return 6458526;
    }

    public static int getMutedIconColor() {
        return 6458526;
    }

    public static int getLinkBlue() {
        return 1666193;
    }

    public static int getLinkBlueAlt() {
        return 1666193;
    }

    public static int getLinkBlueHover() {
        return 1666193;
    }

    public static int getDarkBlue() {
        return 2196658;
    }

    public static int getScrollColor() {
        return ThemeManager.scrollColor;
    }

    public static int getTrackColor() {
        return ThemeManager.trackColor;
    }

    public static int getThumbColor() {
        return ThemeManager.thumbColor;
    }

    public static int getMenuTextColor() {
        return ThemeManager.menuTextColor;
    }

    public static int getFrameColor() {
        return ThemeManager.frameColor;
    }

    public static int getBorderColor() {
        return ThemeManager.borderColor;
    }

    public static int getWhite() {
        return 16777215;
    }

    public static int getTextColor() {
        return ThemeManager.textColor;
    }

    public static int getLinkColor() {
        return ThemeManager.linkColor;
    }

    public static int getFocusColor() {
        return ThemeManager.focusColor;
    }

    public static int getTextColorCopy() {
        return ThemeManager.textColor;
    }

    public static int getLoadStage() {
        return ThemeManager.loadStage;
    }

    public static int getCursorColor() {
        return ThemeManager.cursorColor;
    }

    public static int getGrayDark() {
        return 10066329;
    }

    /**
     * pickStyle and pickStyleAlt give the same result: the small pair when useAltStyles is set,
     * otherwise the plain pair, with the flag choosing the *Alt font of the pair.
     */
    public static Font2 pickStyle(final boolean bold) {
        if (ThemeManager.useAltStyles) {
            return bold ? ThemeManager.smallStyleAlt : ThemeManager.smallStyle;
        }
        return bold ? ThemeManager.plainStyleAlt : ThemeManager.plainStyle;
    }

    /**
     * Asks the platform on each call instead of using the cached useAltStyles flag.
     */
    public static Font2 getDefaultStyle() {
        if (AppServices.getPlatform().useSmallFonts()) {
            return ThemeManager.smallStyleAlt;
        }
        return ThemeManager.plainStyleAlt;
    }

    public static Font2 pickStyleAlt(final boolean bold) {
        if (ThemeManager.useAltStyles) {
            return bold ? ThemeManager.smallStyleAlt : ThemeManager.smallStyle;
        }
        return bold ? ThemeManager.plainStyleAlt : ThemeManager.plainStyle;
    }

    public static Font2 getPlainStyle() {
        if (ThemeManager.useAltStyles) {
            return ThemeManager.smallStyle;
        }
        return ThemeManager.plainStyle;
    }

    /**
     * Uses the style chosen by selectSize once one exists; before that, it uses the small or plain
     * font depending on useAltStyles.
     */
    public static Font2 getCurrentStyle() {
        if (ThemeManager.primaryStyle == null) {
            if (ThemeManager.useAltStyles) {
                return ThemeManager.smallStyleCopy;
            }
            return ThemeManager.plainStyleDefault;
        }
        else {
            return ThemeManager.primaryStyle;
        }
    }

    public static Font2 getPlainStyleAlt() {
        if (ThemeManager.useAltStyles) {
            return ThemeManager.smallStyle;
        }
        return ThemeManager.plainStyle;
    }

    /**
     * Maps a size index to its key and sets all four derived styles. For example, index 2 gives
     * key 16 and the large fonts. An index outside 0..2 returns early and keeps the previous
     * styles.
     */
    public static void selectSize(final int index) {
        if (index < 0) {
            return;
        }
        if (index >= ThemeManager.styleKeys.length) {
            return;
        }
        final int key = ThemeManager.styleKeys[index];
        ThemeManager.primaryStyle = selectPrimaryStyle(key);
        ThemeManager.tertiaryStyle = selectTertiaryStyle(key);
        ThemeManager.secondaryStyle = selectSecondaryStyle(key);
        ThemeManager.quaternaryStyle = selectQuaternaryStyle(key);
    }

    public static Font2 getTextStyle() {
        return ThemeManager.defaultStyle;
    }

    public static int getAltBaseColor() {
        return ThemeManager.altBaseColor;
    }

    public static int getOrangeColor() {
        return 16745216;
    }

    public static int getWhiteAlt() {
        return 16777215;
    }

    public static int getLinkColorAlt() {
        return ThemeManager.linkColor;
    }

    public static int getTextColorFallback() {
        return ThemeManager.textColor;
    }

    /**
     * Extended specs pick by state: enabled and checked gives the active color, enabled and
     * unchecked the inactive color, and disabled the dialog color. Legacy specs use a fixed
     * checked color that depends on loadStage, or baseColor when unchecked.
     */
    public static int getTabBackgroundColor(final ActionItem tab) {
        if (ThemeManager.extendedLayout) {
            if (tab.isEnabled()) {
                if (tab.isChecked()) {
                    return ThemeManager.tabActiveColor;
                }
                return ThemeManager.tabInactiveColor;
            }
            return ThemeManager.dialogColor;
        }
        if (tab.isChecked()) {
            // loadStage 1 means the defaults are in effect, because no stored theme was kept.
            if (ThemeManager.loadStage == 1) {
                return 4822316;
            }
            return 6710886;
        }
        return ThemeManager.baseColor;
    }

    /**
     * Same state choice as getTabBackgroundColor. Legacy specs return disabledColor for text here
     * and scrollColor for icons in getTabIconColor.
     */
    public static int getTabTextColor(final ActionItem tab) {
        if (ThemeManager.extendedLayout) {
            if (tab.isEnabled()) {
                if (tab.isChecked()) {
                    return ThemeManager.tabActiveTextColor;
                }
                return ThemeManager.tabInactiveTextColor;
            }
            return ThemeManager.dialogTextColor;
        }
        return getDisabledColor();
    }

    public static int getTabIconColor(final ActionItem tab) {
        if (ThemeManager.extendedLayout) {
            if (tab.isEnabled()) {
                if (tab.isChecked()) {
                    return ThemeManager.tabActiveAltColor;
                }
                return ThemeManager.tabInactiveAltColor;
            }
            return ThemeManager.dialogIconColor;
        }
        return getScrollColor();
    }

    public static int getToolbarColor() {
        return ThemeManager.toolbarColor;
    }

    public static int getToolbarTextColor() {
        return ThemeManager.toolbarTextColor;
    }

    public static int getToolbarIconColor() {
        return ThemeManager.toolbarIconColor;
    }

    public static int getStatusColor() {
        return ThemeManager.statusColor;
    }

    public static int getStatusTextColor() {
        return ThemeManager.statusTextColor;
    }

    public static int getStatusAltColor() {
        return ThemeManager.statusAltColor;
    }

    public static int getStatusIconColor() {
        return ThemeManager.statusIconColor;
    }

    /**
     * Indexes 0 and 9 share the soft-key color, and 1..8 use the accent of that number. For
     * example, index 3 gives accent3Color with an extended spec and 0 with a legacy one; index 10
     * gives 0.
     */
    public static int getSoftKeyColor(final int index) {
        switch (index) {
            case 0:
            case 9:
                return ThemeManager.softKeyColor;
            default:
                return getAccentByIndex(index);
        }
    }

    public static int getSoftKeyFaceColor(final int index) {
        switch (index) {
            case 0:
            case 9:
                return ThemeManager.softKeyFaceColor;
            default:
                return getAltAccentByIndex(index);
        }
    }

    public static int getSoftKeyAltColor(final int index) {
        switch (index) {
            case 0:
            case 9:
                return ThemeManager.softKeyAltColor;
            default:
                return getAccentByIndex(index);
        }
    }

    public static int getSoftKeyHighlight(final int index) {
        switch (index) {
            case 0:
            case 9:
                return ThemeManager.softKeyHighlight;
            default:
                return getAltAccentByIndex(index);
        }
    }

    /**
     * The index is ignored; every key gets the same text color, and getSoftKeyIconColor likewise
     * returns one icon color.
     */
    public static int getSoftKeyTextColor(final int index) {
        return ThemeManager.softKeyTextColor;
    }

    public static int getSoftKeyIconColor(final int index) {
        return ThemeManager.softKeyIconColor;
    }

    public static int getDefaultBarColor() {
        return 15592682;
    }

    public static int getMenuAltColor() {
        return ThemeManager.menuAltColor;
    }

    /**
     * Returns 0 for a legacy spec or any index outside 1..8; getAltAccentByIndex below follows the
     * same rule for the alternate accents.
     */
    private static int getAccentByIndex(final int index) {
        if (ThemeManager.extendedLayout) {
            switch (index) {
                case 1:
                    return ThemeManager.accent1Color;
                case 2:
                    return ThemeManager.accent2Color;
                case 3:
                    return ThemeManager.accent3Color;
                case 4:
                    return ThemeManager.accent4Color;
                case 5:
                    return ThemeManager.accent5Color;
                case 6:
                    return ThemeManager.accent6Color;
                case 7:
                    return ThemeManager.accent7Color;
                case 8:
                    return ThemeManager.accent8Color;
                default:
                    break;
            }
        }
        return 0;
    }

    private static int getAltAccentByIndex(final int index) {
        if (ThemeManager.extendedLayout) {
            switch (index) {
                case 1:
                    return ThemeManager.altAccent1Color;
                case 2:
                    return ThemeManager.altAccent2Color;
                case 3:
                    return ThemeManager.altAccent3Color;
                case 4:
                    return ThemeManager.altAccent4Color;
                case 5:
                    return ThemeManager.altAccent5Color;
                case 6:
                    return ThemeManager.altAccent6Color;
                case 7:
                    return ThemeManager.altAccent7Color;
                case 8:
                    return ThemeManager.altAccent8Color;
                default:
                    break;
            }
        }
        return 0;
    }

    public static int getListSelectedColor() {
        return ThemeManager.listSelectedColor;
    }

    /**
     * Checks in priority order: a legacy spec returns baseColor, then disabled beats focused, and
     * the plain item color is last. The two getters below follow the same order for text and icon
     * colors.
     */
    public static int getListItemColor(final LabelItem entry) {
        if (!ThemeManager.extendedLayout) {
            return ThemeManager.baseColor;
        }
        if (!entry.isEnabled()) {
            return ThemeManager.listHeaderColor;
        }
        if (entry.isFocused()) {
            return ThemeManager.listSelectedColor;
        }
        return ThemeManager.listItemColor;
    }

    public static int getListColor() {
        return ThemeManager.listColor;
    }

    public static int getListItemTextColor(final LabelItem entry) {
        if (!ThemeManager.extendedLayout) {
            return getDisabledColor();
        }
        if (!entry.isEnabled()) {
            return ThemeManager.listHeaderTextColor;
        }
        if (entry.isFocused()) {
            return ThemeManager.listSelectedTextColor;
        }
        return ThemeManager.listItemTextColor;
    }

    public static int getListItemIconColor(final LabelItem entry) {
        if (!ThemeManager.extendedLayout) {
            return ThemeManager.scrollColor;
        }
        if (!entry.isEnabled()) {
            return ThemeManager.listHeaderAltColor;
        }
        if (entry.isFocused()) {
            return ThemeManager.listSelectedAltColor;
        }
        return ThemeManager.listItemAltColor;
    }

    public static int getTooltipColor() {
        return ThemeManager.tooltipColor;
    }

    /**
     * Index 0 or 9 gives the button face color; any other index gives that index's accent, or 0
     * where getAccentByIndex has none.
     */
    public static int getButtonFaceColor(final int index) {
        switch (index) {
            case 0:
            case 9:
                return ThemeManager.buttonFaceColor;
            default:
                return getAccentByIndex(index);
        }
    }

    public static int getButtonColor(final int index) {
        // Any index except 0 and 9 gets the shared soft-key text color, whatever the index.
        if (index != 0 && index != 9) {
            return getSoftKeyTextColor(index);
        }
        return ThemeManager.buttonColor;
    }

    public static int getButtonTextColor(final int index) {
        switch (index) {
            case 0:
            case 9:
                return ThemeManager.buttonTextColor;
            default:
                return getAltAccentByIndex(index);
        }
    }

    public static int getSplashTimeout() {
        // The timeout is written by beginSplashDownload; 0 is passed as the default for when the
        // key is absent.
        return ThemeManager.assetStore.getIntOrPut("splashTimeout", 0);
    }

    public static String getSplashUrl() {
        return ThemeManager.assetStore.getString("splashURL");
    }

    /**
     * Stored splash bytes without a stored ad id cause the whole splash to be cleared and null to
     * be returned; bytes that have an ad id also set splashReady. When nothing is stored, it
     * returns null and leaves the flag alone.
     */
    private static byte[] loadSplashBytes() {
        final byte[] bytes2 = ThemeManager.assetStore.getBytes2("splash");
        if (bytes2 != null) {
            if (getSplashAdId() == null) {
                clearSplash();
                return null;
            }
            ThemeManager.splashReady = true;
        }
        return bytes2;
    }

    public static String getSplashAdId() {
        return ThemeManager.assetStore.getString("splashAdId");
    }

    public static void setSplashEnabled(final boolean splashEnabled) {
        ThemeManager.splashEnabled = splashEnabled;
    }

    public static boolean isSplashEnabled() {
        return ThemeManager.splashEnabled;
    }

    public static String getEmoSmallId() {
        // Each of these getters stores the full prefixed id in its field as a side effect and
        // returns only the digits. ensureEmoticonsLoaded calls them for that side effect.
        return stripPrefix(ThemeManager.emoSmallId = ThemeManager.assetStore.getStringOrPut("emoSmallId", ""));
    }

    public static String getEmoMediumId() {
        return stripPrefix(ThemeManager.emoMediumId = ThemeManager.assetStore.getStringOrPut("emoMediumId", ""));
    }

    public static String getEmoLargeId() {
        return stripPrefix(ThemeManager.emoLargeId = ThemeManager.assetStore.getStringOrPut("emoLargeId", ""));
    }

    public static String getIconId() {
        return stripPrefix(ThemeManager.iconId = ThemeManager.assetStore.getStringOrPut("iconId", ""));
    }

    public static void setBackgroundBytes(final byte[] backgroundBytes) {
        // Every style setter calls saveStyle, so the six parts can arrive in any order; the blob
        // is written when the last one lands.
        ThemeManager.backgroundBytes = backgroundBytes;
        saveStyle();
    }

    public static void setHeaderBytes(final byte[] headerBytes) {
        ThemeManager.headerBytes = headerBytes;
        saveStyle();
    }

    public static void setPaletteBytes(final byte[] paletteBytes) {
        ThemeManager.paletteBytes = paletteBytes;
        saveStyle();
    }

    public static void setFrameBytes(final byte[] frameBytes) {
        ThemeManager.frameBytes = frameBytes;
        saveStyle();
    }

    public static void setStyleName(final String styleName) {
        ThemeManager.styleName = styleName;
        saveStyle();
    }

    public static String getStyleName() {
        return ThemeManager.styleName;
    }

    public static void setStyleSpec(final String styleSpec) {
        ThemeManager.styleSpec = styleSpec;
        saveStyle();
    }

    /**
     * Writes only when all six parts are non-null. Each image is written as its length as an int
     * followed by its bytes, in the order background, header, palette, frame, and then the name
     * and the spec are written as UTF strings.
     */
    private static void saveStyle() {
        if (ThemeManager.backgroundBytes != null && ThemeManager.headerBytes != null && ThemeManager.paletteBytes != null && ThemeManager.frameBytes != null && ThemeManager.styleName != null && ThemeManager.styleSpec != null) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeInt(ThemeManager.backgroundBytes.length);
                dataOutputStream.write(ThemeManager.backgroundBytes);
                dataOutputStream.writeInt(ThemeManager.headerBytes.length);
                dataOutputStream.write(ThemeManager.headerBytes);
                dataOutputStream.writeInt(ThemeManager.paletteBytes.length);
                dataOutputStream.write(ThemeManager.paletteBytes);
                dataOutputStream.writeInt(ThemeManager.frameBytes.length);
                dataOutputStream.write(ThemeManager.frameBytes);
                dataOutputStream.writeUTF(ThemeManager.styleName);
                dataOutputStream.writeUTF(ThemeManager.styleSpec);
                ThemeManager.assetStore.setBytes("style", byteArrayOutputStream.toByteArray());
            }
            catch (IOException ex) {}
            // Clears the six fields even when writing threw, so a later setter starts collecting a
            // new set.
            clearStyleFields();
        }
    }

    /**
     * Reads the fields back in the order saveStyle wrote them. On an IOException, the fields read
     * so far keep their new values and the rest keep their previous ones.
     */
    private static void loadStyle() {
        final byte[] bytes2 = ThemeManager.assetStore.getBytes2("style");
        if (bytes2 == null) {
            return;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes2);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            ThemeManager.backgroundBytes = new byte[dataInputStream.readInt()];
            dataInputStream.read(ThemeManager.backgroundBytes);
            ThemeManager.headerBytes = new byte[dataInputStream.readInt()];
            dataInputStream.read(ThemeManager.headerBytes);
            ThemeManager.paletteBytes = new byte[dataInputStream.readInt()];
            dataInputStream.read(ThemeManager.paletteBytes);
            ThemeManager.frameBytes = new byte[dataInputStream.readInt()];
            dataInputStream.read(ThemeManager.frameBytes);
            ThemeManager.styleName = dataInputStream.readUTF();
            ThemeManager.styleSpec = dataInputStream.readUTF();
        }
        catch (IOException ex) {}
    }

    private static void clearStyleFields() {
        ThemeManager.backgroundBytes = null;
        ThemeManager.headerBytes = null;
        ThemeManager.paletteBytes = null;
        ThemeManager.frameBytes = null;
        ThemeManager.styleName = null;
        ThemeManager.styleSpec = null;
    }

    public static void deleteStyle() {
        // Removes only the stored blob; the colors in memory stay until the next loadTheme.
        ThemeManager.assetStore.delete("style");
    }

    /**
     * Deletes all six splash keys, including the metadata saved before any data arrived.
     */
    public static void clearSplash() {
        ThemeManager.assetStore.delete("splash");
        ThemeManager.assetStore.delete("newSplash");
        ThemeManager.assetStore.delete("splashURL");
        ThemeManager.assetStore.delete("splashAdId");
        ThemeManager.assetStore.delete("splashId");
        ThemeManager.assetStore.delete("splashTimeout");
        ThemeManager.splashReady = false;
    }

    /**
     * Here tag is the large-icon slot (0..5), used to index largeIconIds and kept on the buffer.
     * The key always takes the "L" prefix, the one that kind 3 in onDownloadChunk looks up.
     */
    public static void beginDownload(final short tag, final long n) {
        final ChunkBuffer buffer = new ChunkBuffer();
        buffer.setTag(tag);
        ThemeManager.largeIconIds[tag] = getDownloadPrefix((short)3) + n;
        ThemeManager.pendingDownloads.put(ThemeManager.largeIconIds[tag], buffer);
    }

    public static void beginEmoticonDownload(final long n, final long n2, final long n3) {
        // Deletes the stored emoticon ids and data before the new set is requested, so the store
        // holds no emoticon set until all three new strips finish.
        ThemeManager.assetStore.delete("emoSmallId");
        ThemeManager.assetStore.delete("emoMediumId");
        ThemeManager.assetStore.delete("emoLargeId");
        ThemeManager.assetStore.delete("emoSmallData");
        ThemeManager.assetStore.delete("emoMediumData");
        ThemeManager.assetStore.delete("emoLargeData");
        final String downloadPrefix = getDownloadPrefix((short)0);
        ThemeManager.emoSmallId = downloadPrefix + n;
        ThemeManager.emoMediumId = downloadPrefix + n2;
        ThemeManager.emoLargeId = downloadPrefix + n3;
        ThemeManager.pendingDownloads.put(ThemeManager.emoSmallId, new ChunkBuffer());
        ThemeManager.pendingDownloads.put(ThemeManager.emoMediumId, new ChunkBuffer());
        ThemeManager.pendingDownloads.put(ThemeManager.emoLargeId, new ChunkBuffer());
    }

    public static void beginIconDownload(final long n) {
        // Replaces iconId at once. applyIconDownload finds the buffer through this field, and a
        // finished download also stores the id under "iconId".
        ThemeManager.iconId = getDownloadPrefix((short)1) + n;
        ThemeManager.pendingDownloads.put(ThemeManager.iconId, new ChunkBuffer());
    }

    public static void beginSplashDownload(final long n, final String s, final int n2) {
        ThemeManager.splashKey = getDownloadPrefix((short)2) + n;
        ThemeManager.pendingDownloads.put(ThemeManager.splashKey, new ChunkBuffer());
        // The ad id, URL, flag and timeout are saved now, before any image data arrives; the image
        // itself is stored when the download completes.
        ThemeManager.assetStore.setLong("splashAdId", n);
        ThemeManager.assetStore.setString("splashURL", s);
        ThemeManager.assetStore.setInt("newSplash", 1);
        ThemeManager.assetStore.setInt("splashTimeout", n2);
    }

    /**
     * Here tag is the download kind (0 emoticons, 1 icon sheet, 2 splash, 3 large icon), which
     * selects the key prefix. Chunks for keys not in pendingDownloads are ignored.
     */
    public static void onDownloadChunk(final short tag, final long n, final int n2, final byte[] array) {
        final ChunkBuffer chunkBuffer = (ChunkBuffer) ThemeManager.pendingDownloads.get(getDownloadPrefix(tag) + n);
        if (chunkBuffer == null) {
            return;
        }
        // The offset-like argument n2 is passed to the buffer unchanged. Nothing is stored until
        // the buffer reports complete.
        chunkBuffer.append(array, n2);
        if (!chunkBuffer.isComplete()) {
            return;
        }
        switch (tag) {
            case 0: {
                final ChunkBuffer chunkBuffer2 = (ChunkBuffer) ThemeManager.pendingDownloads.get(ThemeManager.emoSmallId);
                final ChunkBuffer chunkBuffer3 = (ChunkBuffer) ThemeManager.pendingDownloads.get(ThemeManager.emoMediumId);
                final ChunkBuffer chunkBuffer4 = (ChunkBuffer) ThemeManager.pendingDownloads.get(ThemeManager.emoLargeId);
                // Any of the three emoticon strips can finish last, so the set is stored only when
                // all three buffers exist and are complete.
                if (chunkBuffer2 != null && chunkBuffer3 != null && chunkBuffer4 != null && chunkBuffer2.isComplete() && chunkBuffer3.isComplete() && chunkBuffer4.isComplete()) {
                    // abort() is called on this same small-strip buffer after the set is stored,
                    // and that call is what this check looks at.
                    if (chunkBuffer2.isAborted()) {
                        return;
                    }
                    ThemeManager.assetStore.setString("emoSmallId", ThemeManager.emoSmallId);
                    ThemeManager.assetStore.setString("emoMediumId", ThemeManager.emoMediumId);
                    ThemeManager.assetStore.setString("emoLargeId", ThemeManager.emoLargeId);
                    ThemeManager.assetStore.setBytes("emoSmallData", chunkBuffer2.getData());
                    ThemeManager.assetStore.setBytes("emoMediumData", chunkBuffer3.getData());
                    ThemeManager.assetStore.setBytes("emoLargeData", chunkBuffer4.getData());
                    chunkBuffer2.abort();
                    break;
                }
                // Returns while the other strips are still arriving; the call that completes the
                // last strip stores the set.
                return;
            }
            case 1: {
                ThemeManager.assetStore.setString("iconId", ThemeManager.iconId);
                ThemeManager.assetStore.setBytes("iconData", chunkBuffer.getData());
                break;
            }
            case 2: {
                // Saving the bytes also marks the splash ready; it is shown at once only when
                // splash display has been enabled.
                ThemeManager.assetStore.setString("splashId", ThemeManager.splashKey);
                ThemeManager.assetStore.setBytes("splash", chunkBuffer.getData());
                ThemeManager.splashReady = true;
                if (isSplashEnabled()) {
                    Ads.loadingScreen.showLoading(AppServices.decodeImage(loadSplashBytes()), AppEvent.emptyEvent85(), getSplashUrl(), getSplashTimeout());
                    break;
                }
                break;
            }
            case 3: {
                // The slot comes from the tag beginDownload put on the buffer, not from the kind
                // tag of this call.
                final short tag2 = chunkBuffer.getTag();
                ThemeManager.assetStore.setString("largeIconId" + tag2, ThemeManager.largeIconIds[tag2]);
                ThemeManager.assetStore.setBytes("largeIconData" + tag2, chunkBuffer.getData());
                // Only slot 2 is refreshed in memory here. Other slots are read from the store by
                // their getters only while their cache entry is null.
                if (tag2 == 2) {
                    ThemeManager.largeIcons[2] = StringUtil.decodeImageOrNull(chunkBuffer.getData());
                    break;
                }
                break;
            }
        }
    }

    /**
     * Loads the emoticon strip for the current font size, possibly from a finished download, then
     * installs a finished icon-sheet download, rebuilds the derived icons and sends command 111 to
     * the screen.
     */
    public static void applyIconDownload() {
        ensureEmoticonsLoaded();
        try {
            final ChunkBuffer chunkBuffer = (ChunkBuffer) ThemeManager.pendingDownloads.get(ThemeManager.iconId);
            if (chunkBuffer != null && chunkBuffer.isComplete()) {
                setSheetBytes(chunkBuffer.getData());
                buildIconSheets();
                AppServices.getScreen().sendCommand(111);
            }
        }
        catch (Throwable t) {}
        // Every pending buffer is dropped, finished or not, so later chunks for those ids are
        // ignored by onDownloadChunk.
        ThemeManager.pendingDownloads.clear();
        System.gc();
    }

    /**
     * Returns true when bannerImage holds the strip for the current font size, or when that
     * strip's download is still pending. It returns false when neither the pending buffer nor the
     * store has data, or when anything throws.
     */
    private static boolean ensureEmoticonsLoaded() {
        // DeviceInfo.getFontSize must return 0..2; for example, 1 gives key 0 and the medium
        // strip. This line sits outside the try block.
        final int keyIndex = ThemeManager.styleKeys[DeviceInfo.getFontSize()];
        if (keyIndex == ThemeManager.loadedSlot) {
            return true;
        }
        getEmoSmallId();
        getEmoMediumId();
        getEmoLargeId();
        String s;
        String s2;
        switch (keyIndex) {
            case 8: {
                s = ThemeManager.emoSmallId;
                s2 = "emoSmallData";
                break;
            }
            case 16: {
                s = ThemeManager.emoLargeId;
                s2 = "emoLargeData";
                break;
            }
            default: {
                s = ThemeManager.emoMediumId;
                s2 = "emoMediumData";
                break;
            }
        }
        try {
            // A pending download for this id takes precedence over the stored strip.
            final ChunkBuffer chunkBuffer = (ChunkBuffer) ThemeManager.pendingDownloads.get(s);
            if (chunkBuffer == null) {
                final byte[] bytes2 = ThemeManager.assetStore.getBytes2(s2);
                if (bytes2 == null || bytes2.length == 0) {
                    return false;
                }
                setBannerBytes(bytes2);
            }
            else if (chunkBuffer.isComplete()) {
                if (chunkBuffer.getData() == null) {
                    return false;
                }
                setBannerBytes(chunkBuffer.getData());
                ContactEntry.refreshChats();
                ThemeManager.pendingDownloads.remove(s);
            }
            ThemeManager.loadedSlot = keyIndex;
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads six length-prefixed records from the bundled resource in a fixed order: 0 the icon
     * sheet, 1 the emoticon strip, 2..4 the alert clips, 5 the overlay image. A downloaded or
     * stored copy replaces the bundled bytes for records 0, 1 and 5. Any throwable stops the
     * remaining records without notice.
     */
    public static void loadResources() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(AppServices.getAppHost().getResourceAsStream("/go"));
            for (int i = 0; i < 6; ++i) {
                switch (i) {
                    case 0: {
                        final int int1 = dataInputStream.readInt();
                        // A stored sheet from an earlier icon download wins, and the bundled bytes
                        // are skipped to keep the stream aligned.
                        byte[] b = ThemeManager.assetStore.getBytes2("iconData");
                        if (b == null) {
                            b = new byte[int1];
                            dataInputStream.readFully(b);
                        }
                        else {
                            dataInputStream.skip(int1);
                        }
                        setSheetBytes(b);
                        continue;
                    }
                    case 1: {
                        final int int2 = dataInputStream.readInt();
                        if (ensureEmoticonsLoaded()) {
                            dataInputStream.skip(int2);
                            continue;
                        }
                        final byte[] b2 = new byte[int2];
                        dataInputStream.readFully(b2);
                        setBannerBytes(b2);
                        // The bundled strip is only a fallback, so the slot stays unmarked and the
                        // next ensureEmoticonsLoaded call tries the store again.
                        ThemeManager.loadedSlot = -1;
                        continue;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        final byte[] b3 = new byte[dataInputStream.readInt()];
                        dataInputStream.readFully(b3);
                        // Records 2, 3 and 4 become alert clips 0, 1 and 2.
                        AppServices.setAlertClip(i - 2, b3);
                        continue;
                    }
                    case 5: {
                        final int int3 = dataInputStream.readInt();
                        // This call can also clear the splash or mark it ready; see
                        // loadSplashBytes.
                        final byte[] splashBytes = loadSplashBytes();
                        byte[] b4;
                        if (splashBytes == null) {
                            b4 = new byte[int3];
                            dataInputStream.readFully(b4);
                        }
                        else {
                            // The stored splash becomes the overlay only if it decodes; otherwise
                            // the bundled bytes are read and used.
                            if (setOverlayBytes(splashBytes)) {
                                dataInputStream.skip(int3);
                                continue;
                            }
                            b4 = new byte[int3];
                            dataInputStream.readFully(b4);
                        }
                        setOverlayBytes(b4);
                        continue;
                    }
                }
            }
        }
        catch (Throwable t) {}
        finally {
            // Closed on every path, including after a read error.
            StringUtil.closeQuietly(dataInputStream);
        }
        System.gc();
    }

    /**
     * The prefix is the first character of every pendingDownloads key. An unknown kind gives "",
     * so the key is just the number.
     */
    private static String getDownloadPrefix(final short n) {
        switch (n) {
            case 0: {
                return "E";
            }
            case 1: {
                return "I";
            }
            case 2: {
                return "S";
            }
            case 3: {
                return "L";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Drops the first character and keeps the rest only if it is numeric. For example, "E123"
     * gives "123", while "Eabc" and "" both give "".
     */
    private static String stripPrefix(final String s) {
        if (StringUtil.isEmpty(s)) {
            return "";
        }
        final String substring = s.substring(1);
        if (StringUtil.isNumeric(substring)) {
            return substring;
        }
        return "";
    }

    /**
     * true selects slot 4 and false slot 3. A slot whose decode gives null stays null and is
     * retried on the next call.
     */
    public static PixelImage getLargeIcon(final boolean b) {
        final int n = b ? 4 : 3;
        if (ThemeManager.largeIcons[n] == null) {
            ThemeManager.largeIcons[n] = loadLargeIcon(n);
        }
        return ThemeManager.largeIcons[n];
    }

    public static PixelImage getMediumIcon(final boolean b) {
        // true selects slot 1 and false slot 0, with the same lazy loading as getLargeIcon.
        final int n = b ? 1 : 0;
        if (ThemeManager.largeIcons[n] == null) {
            ThemeManager.largeIcons[n] = loadLargeIcon(n);
        }
        return ThemeManager.largeIcons[n];
    }

    public static PixelImage getLargeIconFirst() {
        if (ThemeManager.largeIcons[2] == null) {
            ThemeManager.largeIcons[2] = loadLargeIcon(2);
        }
        return ThemeManager.largeIcons[2];
    }

    public static PixelImage getLargeIconSecond() {
        if (ThemeManager.largeIcons[5] == null) {
            ThemeManager.largeIcons[5] = loadLargeIcon(5);
        }
        return ThemeManager.largeIcons[5];
    }

    public static PixelImage loadLargeIcon(final int n) {
        // Reads the bytes stored by a kind-3 download for slot n.
        return StringUtil.decodeImageOrNull(ThemeManager.assetStore.getBytes2("largeIconData" + n));
    }

    public static boolean isSplashReady() {
        return ThemeManager.splashReady;
    }

    public static String loadLargeIconId(final int n) {
        // Stores the full prefixed id in largeIconIds[n] and returns only its digits, as
        // stripPrefix defines.
        return stripPrefix(ThemeManager.largeIconIds[n] = ThemeManager.assetStore.getStringOrPut("largeIconId" + n, ""));
    }

    /**
     * null clears the overlay and returns false. A throwing decode returns false and keeps the
     * previous overlay; otherwise it returns true.
     */
    public static boolean setOverlayBytes(final byte[] array) {
        if (array == null) {
            ThemeManager.overlayImage = null;
            return false;
        }
        try {
            ThemeManager.overlayImage = AppServices.decodeImage(array);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Needs iconSheet and iconSize from setSheetBytes first. It rebuilds the gray sheet, the
     * tinted tile-1 copies, the three tinted icons and the highlight tile.
     */
    public static void buildIconSheets() {
        ThemeManager.grayIconSheet = toGrayscale(ThemeManager.iconSheet);
        ThemeManager.scaledIcons[0] = sliceSheetTile(1, ThemeManager.iconSize, ThemeManager.iconSheet);
        final int[] array = { 35600, 27700, 29100, 8500, 11300, 22400, 19000, 5000, 6200, 6200, 0 };
        // At i = 0, entry 0 is replaced by a tinted copy of itself, and the later iterations tint
        // that copy.
        for (int i = 0; i < 9; ++i) {
            ThemeManager.scaledIcons[i] = tintIcon(ThemeManager.scaledIcons[0], array[i]);
        }
        final PixelImage sliceSheetTile = sliceSheetTile(25, ThemeManager.iconSize, ThemeManager.iconSheet);
        ThemeManager.tintedIcons[0] = tintIcon(sliceSheetTile, getTintA());
        ThemeManager.tintedIcons[1] = tintIcon(sliceSheetTile, getTintB());
        final PixelImage secondTile = sliceSheetTile(2, ThemeManager.iconSize, ThemeManager.iconSheet);
        ThemeManager.tintedIcons[2] = tintIcon(secondTile, getTintA());
        // The highlight is the ninth tile (x = 8 * iconSize), cropped with transform argument 2.
        ThemeManager.highlightImage = AppServices.cropImage(ThemeManager.iconSheet, 8 * ThemeManager.iconSize, 0, ThemeManager.iconSize, ThemeManager.iconHeight, 2);
    }

    /**
     * Cuts tile n, of side n2, starting at x = n * n2. Platforms needing color-key transparency
     * get a pixel copy with two exact values keyed out; others get a crop, falling back to a plain
     * pixel copy if cropping throws.
     */
    private static PixelImage sliceSheetTile(final int n, final int n2, final PixelImage image) {
        if (AppServices.getPlatform().needsColorKeyTransparency()) {
            // Copies the tile by hand and turns near-black pixels transparent.
            final int[] array = new int[n2 * n2];
            image.getRGB(array, 0, n2, n * n2, 0, n2, n2);
            for (int j = 0; j < array.length; ++j) {
                // Only these two exact ARGB values become 0; every other pixel is kept as it is.
                if (array[j] == -16777216 || array[j] == -16776960) {
                    array[j] = 0;
                }
            }
            return AppServices.createImageFromPixels(array, n2, n2, true);
        }
        try {
            return AppServices.cropImage(image, n * n2, 0, n2, n2, 0);
        }
        catch (Throwable t) {
            final int[] array2 = new int[n2 * n2];
            image.getRGB(array2, 0, n2, n * n2, 0, n2, n2);
            return AppServices.createImageFromPixels(array2, n2, n2, true);
        }
    }

    /**
     * Keeps each pixel's alpha and sets red, green and blue to the same weighted sum. For example,
     * r=128, g=64, b=32 gives 38 + 37 + 3 = 78.
     */
    private static PixelImage toGrayscale(final PixelImage image) {
        final int[] array = new int[image.getHeight() * image.getWidth()];
        image.getRGB(array, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int j = 0; j < array.length; ++j) {
            // The shift is arithmetic, so an alpha of 0xFF comes out as -1, but shifting it back
            // left by 24 restores the same top byte.
            final int n = (array[j] & 0xFF000000) >> 24;
            final int n2 = (array[j] & 0xFF0000) >> 16;
            final int n3 = (array[j] & 0xFF00) >> 8;
            final int n4 = array[j] & 0xFF;
            final int n5 = n2 * 299 / 1000 + n3 * 587 / 1000 + n4 * 114 / 1000;
            array[j] = (n << 24) + (n5 << 16) + (n5 << 8) + n5;
        }
        return AppServices.createImageFromPixels(array, image.getWidth(), image.getHeight(), true);
    }

    // Recolors each pixel with the given hue; a negative hue yields a grayscale copy.
    private static PixelImage tintIcon(final PixelImage image, final int n) {
        if (image == null) {
            return null;
        }
        if (n < 0) {
            return toGrayscale(image);
        }
        // Each pixel keeps its alpha, saturation and value, and gets hue n. hsvToRgb writes the
        // RGB result back into the hsv array.
        final int[] hsv = new int[3];
        final int[] array = new int[image.getHeight() * image.getWidth()];
        image.getRGB(array, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int j = 0; j < array.length; ++j) {
            final int n2 = (array[j] & 0xFF000000) >> 24;
            StringUtil.rgbToHsv(array[j], false, hsv);
            StringUtil.hsvToRgb(n, hsv[1], hsv[2], hsv);
            array[j] = (n2 << 24) + (hsv[0] << 16) + (hsv[1] << 8) + hsv[2];
        }
        return AppServices.createImageFromPixels(array, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Trims the input before the lookup. For example, " 0.7. " gives 7, and "0.44." or any unknown
     * key gives -1. A null argument throws NullPointerException at trim.
     */
    public static int lookupColorIndex(final String s) {
        final String trim = s.trim();
        if (ThemeManager.colorIndexMap.containsKey(trim)) {
            return (Integer) ThemeManager.colorIndexMap.get(trim);
        }
        return -1;
    }

    /**
     * -1 draws nothing. Banner tiles are square, with a side equal to the strip height; for
     * example, height 16 and index 3 copy a 16x16 region from x 48.
     */
    public static void drawBanner(final Painter painter, final int n, final int n2, final int n3, final int n4) {
        if (n == -1) {
            return;
        }
        painter.drawImageRegion(ThemeManager.bannerImage, n * getBannerSpan(), 0, getBannerSpan(), getBannerHeight(), 0, n2, n3, n4);
    }

    // Indices from 4000 use the gray sheet, from 3000 the tinted icons and from 2000 the scaled icons or fixed sheet tiles.
    public static void drawIcon(final Painter painter, int y, final int n, final int n2, final int n3) {
        if (y == -1) {
            return;
        }
        PixelImage image = null;
        // For example, 4005 draws tile 5 of the gray sheet.
        if (y >= 4000) {
            image = ThemeManager.grayIconSheet;
            y -= 4000;
        }
        else if (y >= 3000) {
            // Each tinted icon is a single tile, so the source x is reset to 0; 3001 draws
            // tintedIcons[1].
            image = ThemeManager.tintedIcons[y - 3000];
            y = 0;
        }
        else if (y >= 2000) {
            // Codes 2009 to 2017 pick fixed tiles of the main sheet. For example, 2017 draws tile
            // 13 and 2010 draws tile 50.
            if (y == 2017) {
                image = ThemeManager.iconSheet;
                y = 13;
            }
            else if (y == 2015) {
                image = ThemeManager.iconSheet;
                y = 55;
            }
            else if (y == 2016) {
                image = ThemeManager.iconSheet;
                y = 56;
            }
            else if (y == 2014) {
                image = ThemeManager.iconSheet;
                y = 54;
            }
            else if (y == 2013) {
                image = ThemeManager.iconSheet;
                y = 53;
            }
            else if (y == 2012) {
                image = ThemeManager.iconSheet;
                y = 52;
            }
            else if (y == 2011) {
                image = ThemeManager.iconSheet;
                y = 51;
            }
            else if (y == 2010) {
                image = ThemeManager.iconSheet;
                y = 50;
            }
            else if (y == 2009) {
                image = ThemeManager.iconSheet;
                y = 3;
            }
            else {
                // Every other code from 2000 up draws a scaled icon; for example, 2003 draws
                // scaledIcons[3].
                image = ThemeManager.scaledIcons[y - 2000];
                y = 0;
            }
        }
        else if (y >= 0) {
            // Codes from 0 to 1999 are plain sheet tile indexes, drawn at x = code * iconSize.
            image = ThemeManager.iconSheet;
        }
        painter.drawImageRegion(image, y * ThemeManager.iconSize, 0, ThemeManager.iconSize, ThemeManager.iconHeight, 0, n, n2, n3);
        if (ThemeManager.DEBUG) {
            painter.setColor(16777215);
            painter.drawRect(n - 1, n2 - 1, ThemeManager.iconSize + 1, ThemeManager.iconHeight + 1);
        }
    }

    /**
     * A null or empty array leaves the current strip in place.
     */
    public static void setBannerBytes(final byte[] b) {
        if (b == null || b.length == 0) {
            return;
        }
        ThemeManager.bannerImage = AppServices.decodeImage(b);
    }

    /**
     * The tile side comes from the sheet height, so tiles are square. If the decode throws, the
     * previous sheet and size stay.
     */
    public static void setSheetBytes(final byte[] b) {
        try {
            ThemeManager.iconSheet = AppServices.decodeImage(b);
            ThemeManager.iconSize = ThemeManager.iconSheet.getHeight();
            ThemeManager.iconHeight = ThemeManager.iconSize;
        }
        catch (Throwable t) {}
    }

    public static int getBannerHeight() {
        // Throws NullPointerException before any strip has been decoded.
        return ThemeManager.bannerImage.getHeight();
    }

    public static int getBannerSpan() {
        return getBannerHeight();
    }

    public static int getIconSize() {
        return ThemeManager.iconSize;
    }

    public static int getIconSpan() {
        return ThemeManager.iconHeight;
    }

    public static PixelImage getOverlayImage() {
        return ThemeManager.overlayImage;
    }

    public static void setAvatarSize(final int n) {
        // Stores the passed value plus two in both this field and Settings; for example, 0 is
        // stored as 2.
        Settings.setProfilePicRes(ThemeManager.avatarSize = n + 1 + 1);
    }

    public static int getIconOffset(final int n) {
        // -1 gives 0, and any other code gives one icon height.
        if (n == -1) {
            return 0;
        }
        return ThemeManager.iconHeight;
    }

    /**
     * The four select methods map size keys 0, 8 and 16 to the plain, small and large variants;
     * any other key falls back to the plain one.
     */
    public static Font2 selectPrimaryStyle(final int n) {
        switch (n) {
            case 0: {
                return ThemeManager.plainStyleDefault;
            }
            case 8: {
                return ThemeManager.smallStyleCopy;
            }
            case 16: {
                return ThemeManager.largeStyleCopy;
            }
            default: {
                return ThemeManager.plainStyleDefault;
            }
        }
    }

    public static Font2 selectSecondaryStyle(final int n) {
        switch (n) {
            case 0: {
                return ThemeManager.plainStyleAltDefault;
            }
            case 8: {
                return ThemeManager.smallStyleAltCopy;
            }
            case 16: {
                return ThemeManager.largeStyleAltCopy;
            }
            default: {
                return ThemeManager.plainStyleAltDefault;
            }
        }
    }

    public static Font2 selectTertiaryStyle(final int n) {
        switch (n) {
            case 0: {
                return ThemeManager.plainPressStyleCopy;
            }
            case 8: {
                return ThemeManager.smallPressStyleCopy;
            }
            case 16: {
                return ThemeManager.largePressStyleCopy;
            }
            default: {
                return ThemeManager.plainPressStyleCopy;
            }
        }
    }

    public static Font2 selectQuaternaryStyle(final int n) {
        switch (n) {
            case 0: {
                return ThemeManager.plainAccentStyle;
            }
            case 8: {
                return ThemeManager.smallAccentStyle;
            }
            case 16: {
                return ThemeManager.largeAccentStyleCopy;
            }
            default: {
                return ThemeManager.plainAccentStyle;
            }
        }
    }

    public static int getAccentColor() {
        return ThemeManager.accentColor;
    }

    public static int getTitleColor() {
        return ThemeManager.titleColor;
    }

    public static int getSubtitleColor() {
        return ThemeManager.subtitleColor;
    }

    public static int getInfoColor() {
        return ThemeManager.infoColor;
    }

    public static int getInfoAltColor() {
        return ThemeManager.infoAltColor;
    }

    public static int getWarnColor() {
        return ThemeManager.warnColor;
    }

    public static int getErrorColor() {
        return ThemeManager.errorColor;
    }

    public static int getSuccessColor() {
        return ThemeManager.successColor;
    }

    public static int getNoticeColor() {
        return ThemeManager.noticeColor;
    }

    public static int getFooterColor() {
        return ThemeManager.footerColor;
    }
}
