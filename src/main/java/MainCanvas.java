/*
 * Full-screen lcdui Canvas that turns pointer, key and soft-command input into AppEvents posted to
 * EventDispatcher, and paints whichever ListScreen2 is current. Screens are switched lazily:
 * setParent stores nextScreen, and the next paint makes it current and calls its showNotify.
 * pendingRepaint is a bit mask built up by setSelection, handed to paintLayers and then cleared.
 * After the canvas has been hidden, showNotify sets the full mask again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements NavigableScreen, CommandListener {
    private ListScreen2 currentScreen;
    /**
     * Starts at 111, the same value paint falls back to when nothing is pending and showNotify
     * sets after the canvas was hidden.
     */
    private int pendingRepaint = 111;
    private boolean wasHidden;
    private int pressY;
    private int pressX;
    private int dragDistY;
    private int dragDistX;
    private int lastY;
    private int lastX;
    private ListScreen2 nextScreen;

    public MainCanvas() {
        setFullScreenMode(true);
        super.setCommandListener(this);
    }

    protected void pointerPressed(int x, int y) {
        EventDispatcher.post(AppEvent.pairEvent17(x, y));
        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;
        // Drag distances restart at each press so they measure only the current gesture.
        dragDistX = dragDistY = 0;
    }

    protected void pointerReleased(int x, int y) {
        EventDispatcher.post(AppEvent.quadEvent(pressX, pressY, x, y));
        pressX = pressY = 0;
        lastX = lastY = 0;
        dragDistX = dragDistY = 0;
    }

    protected void pointerDragged(int x, int y) {
        // The event carries the distances before this move is added, so the first drag after a
        // press reports 0 and 0.
        AppEvent event = AppEvent.octetEvent(pressX, pressY, lastX, lastY, x, y, dragDistX, dragDistY);
        EventDispatcher.post(event);
        // Accumulates path length rather than net displacement; moving x from 10 to 20 and back to
        // 15 gives 15, not 5.
        dragDistX += Math.abs(lastX - x);
        dragDistY += Math.abs(lastY - y);
        lastX = x;
        lastY = y;
    }

    protected void keyPressed(int keyCode) {
        AppServices.getPlatform().close();
        EventDispatcher.post(AppEvent.pairEvent13(keyCode, safeGameAction(keyCode)));
    }

    protected void keyRepeated(int keyCode) {
        EventDispatcher.post(AppEvent.pairEvent11(keyCode, safeGameAction(keyCode)));
    }

    protected void keyReleased(int keyCode) {
    }

    public void commandAction(final Command cmd, final Displayable d) {
        // Soft commands become synthetic key presses: OK sends cursorWidth and BACK sends
        // cursorHeight, which DeviceProfile.isSelectKey and isBackKey treat as select and back.
        if (cmd.getCommandType() == Command.OK) {
            keyPressed(DisplayBase.cursorWidth);
        } else if (cmd.getCommandType() == Command.BACK) {
            keyPressed(DisplayBase.cursorHeight);
        }
    }

    public void setParent(ListScreen2 screen2) {
        nextScreen = screen2;
    }

    public ListScreen2 getParent() {
        // The screen last set, even before the next paint swaps it in.
        return nextScreen != null ? nextScreen : currentScreen;
    }

    public void setSelection(int selection) {
        // Bits are OR-ed in, so several requests before the next paint are merged into one mask.
        pendingRepaint |= selection;
    }

    public boolean isShowing() {
        return pendingRepaint != 0;
    }

    public int safeGameAction(int keyCode) {
        try {
            // Canvas.getGameAction throws IllegalArgumentException for a key code the device does
            // not know; any failure here becomes 0, meaning no game action.
            return super.getGameAction(keyCode);
        } catch (Throwable t) {
            return 0;
        }
    }

    protected void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        if (!Ads.isActive()) {
            return;
        }
        // Runs only while Ads is active. It skips the update when a size is already stored and
        // either canvas dimension still matches it; otherwise it pushes the canvas size to the
        // screen.
        if ((DisplayBase2.screenWidth != 0 || DisplayBase2.screenHeight != 0) && (getWidth() == DisplayBase2.screenWidth || getHeight() == DisplayBase2.screenHeight)) {
            return;
        }
        AppServices.getScreen().setSize(getWidth(), getHeight(), false, true);
    }

    protected void paint(final Graphics g) {
        if (nextScreen == null && currentScreen == null) {
            return;
        }
        GraphicsAdapter wrapper = new GraphicsAdapter(g);
        try {
            // Platform type 4 (hasLocation) has full-screen mode reasserted on every paint.
            if (AppServices.getPlatform().hasLocation()) {
                setFullScreenMode(true);
            }
            int w = DisplayBase2.screenWidth;
            int h = DisplayBase2.screenHeight;
            if (w == 0 || h == 0) {
                w = getWidth();
                h = getHeight();
            }
            // The switch happens here, inside paint, so showNotify for the new screen runs on the
            // paint path just before its first draw.
            if (nextScreen != null) {
                currentScreen = nextScreen;
                nextScreen = null;
                currentScreen.showNotify();
            }
            // A mask of 0 means nothing was requested, for example a system repaint, so everything
            // is drawn.
            if (pendingRepaint == 0) {
                pendingRepaint = 111;
            }
            wrapper.resetTranslation();
            currentScreen.paintLayers(wrapper, pendingRepaint);
            pendingRepaint = 0;
        } catch (Throwable t) {
            wrapper.setColor(ThemeManager.getDefaultBarColor());
            wrapper.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public void dismiss() {
        repaint();
    }

    protected void showNotify() {
        if (wasHidden) {
            wasHidden = false;
            setSelection(111);
        }
    }

    protected void hideNotify() {
        wasHidden = true;
    }
}
