/**
 * Full-screen splash drawn over a plain background colour. It shows the centred (possibly scaled)
 * image, a four-dot animation while spinning and no dialog is open, and a "Loading..." bar once
 * the URL has been opened. As a Tickable, run advances the shared frame from 0 to 3 and requests a
 * redraw. showLoading stores the image and URL and schedules the given event after the delay. The
 * fire key, key code 53 or a held pointer opens the URL once.
 */
public class LoadingScreen
extends ListScreen2
implements Tickable {

    private static final int dotSize = StringUtil.percentOf(DisplayBase2.screenWidth, 5);
    private static final int dotGap = StringUtil.percentOf(DisplayBase2.screenWidth, 2);
    private static final int dotsMargin = StringUtil.percentOf(DisplayBase2.screenWidth, 5);
    /**
     * Centres a row of four dots with three gaps; for example, with dotSize 12 and dotGap 4 on a
     * 240-wide screen, the row spans 60 pixels and starts at x=90.
     */
    private static final int dotsStartX = DisplayBase2.screenWidth - dotSize * 4 - dotGap * 3 >> 1;
    private static final int dotsY = DisplayBase2.screenHeight - dotSize - dotsMargin;
    /**
     * Four colours cycled across the dots. animFrame is static, so every instance shares the
     * animation phase.
     */
    private static int[] dotColors = {2706783, 1477075, 2123922, 2512754};
    private static int animFrame = 0;
    private boolean spinning;
    private PixelImage backgroundImage;
    private boolean loading2;
    private String url;

    public LoadingScreen(boolean spinning) {
        this.spinning = spinning;
        shortcutsEnabled = false;
    }

    public void showScreen(PixelImage image) {
        this.setBackground(image);
        super.showScreen();
    }

    public void showLoading(PixelImage image, AppEvent event, String url, int delay) {
        this.setBackground(image);
        // Clearing loading2 lets the URL be opened again for this splash.
        this.loading2 = false;
        this.url = url;
        new DelayedTask(event, delay);
    }

    public void showNotify() {
        super.showNotify();
        // Queues event 46 every time the screen becomes visible.
        EventDispatcher.enqueue(new AppEvent(46));
    }

    private void setBackground(PixelImage image) {
        // The image is scaled to the full screen only when the display is scaled and the platform
        // supports scaling; otherwise it is used as given.
        if (AppServices.getPlatform().isScaledDisplay() && AppServices.getPlatform().supportsScaling()) {
            this.backgroundImage = AppServices.scaleImage(image, DisplayBase2.screenWidth, DisplayBase2.screenHeight);
        } else {
            this.backgroundImage = image;
        }
    }

    public void releaseResources() {
        this.backgroundImage = null;
        this.url = null;
        ThemeManager.setOverlayBytes(null);
        // Clears the global reference, so the null checks in Ads skip this screen after release.
        Ads.loadingScreen = null;
    }

    protected void drawBackground(Painter painter) {
        painter.resetTranslation();
        painter.resetClip();
        painter.setColor(ThemeManager.getDefaultColor());
        painter.fillRect(0, 0, DisplayBase2.screenWidth, DisplayBase2.screenHeight);
    }

    public void drawTitleBar(Painter painter, String title) {
    }

    protected void drawItems(Painter painter) {
        if (this.backgroundImage != null) {
            painter.drawImage(this.backgroundImage, DisplayBase2.halfWidth, DisplayBase2.halfHeight, 3);
        }
        if (this.spinning && !this.hasDialog()) {
            int x = dotsStartX;
            int index = 3;
            // Dots are drawn left to right with index going from 3 down to 0, each coloured
            // (animFrame + index) % 4; at frame 1 the colours from the left are 0, 3, 2, 1.
            while (index >= 0) {
                int colorIndex = (animFrame + index) % 4;
                painter.setColor(dotColors[colorIndex]);
                StringUtil.fillRoundRect(painter, x, dotsY, dotSize, dotSize, 2);
                x += dotSize + dotGap;
                --index;
            }
        }
        if (this.loading2) {
            painter.setColor(ThemeManager.getDefaultColor());
            painter.setFont(ThemeManager.largeStyle);
            // The bar is one large-font line high, at the bottom of the screen.
            int top = DisplayBase2.screenHeight - painter.getFont().getHeight();
            painter.fillRect(0, top, DisplayBase2.screenWidth, DisplayBase2.screenHeight);
            painter.setColor(16777215);
            painter.drawString("Loading...", DisplayBase2.halfWidth, top, 1 | 16);
        }
    }

    protected void drawScrollBar(Painter painter) {
    }

    protected void drawShortcutHelp(Painter painter) {
    }

    protected void drawBottomBar(Painter painter) {
    }

    protected void drawSoftKeysWithLabels(Painter painter, String left, String middle, String right, boolean pressed) {
    }

    private void openUrl() {
        // Opens the URL at most once per showLoading call, and never when the URL is null or the
        // text "null".
        if (this.loading2 || this.url == null || this.url.equals("null")) {
            return;
        }
        this.loading2 = true;
        AppServices.getAppHost().platformRequest(this.url);
    }

    public void handleKeyEvent(int keyCode, int gameAction) {
        if (AppServices.getPlatform().isFireAction(keyCode, gameAction) || keyCode == 53) {
            this.openUrl();
        }
    }

    protected void onPointerHeld(int x, int y) {
        this.openUrl();
    }

    public void stopSpinner() {
        this.spinning = false;
    }

    public void run() {
        if (this.spinning) {
            ++animFrame;
            if (animFrame >= 4) {
                animFrame = 0;
            }
            this.requestListRedraw();
        }
    }

    /**
     * Left empty, so the back action cannot leave the splash.
     */
    public void goBack() {
    }

    public boolean shouldRun() {
        return true;
    }
}
