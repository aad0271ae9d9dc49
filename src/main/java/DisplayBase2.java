/*
 * Base for a display back end that keeps the screen size in shared static fields and routes screen
 * changes and commands through one NavigableScreen controller. setSize derives the half sizes and
 * can save the size to Settings and pass it to ListScreen2. showScreen prepares the subclass's own
 * screen or hides the current one, then gives the target to the controller and sends command 111.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public abstract class DisplayBase2 {
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    protected NavigableScreen controller;

    protected DisplayBase2(NavigableScreen controller) {
        this.controller = controller;
    }

    public final void setSize(int width, int height, boolean persistResolution, boolean notifyListener) {
        screenWidth = width;
        screenHeight = height;
        // Halved by shift, rounding down: a width of 241 gives 120.
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        if (persistResolution) {
            // Saved as width, "x", height, so 240 by 320 gives "240x320".
            Settings.setRes(new StringBuffer().append(screenWidth).append("x").append(screenHeight).toString());
        }
        if (notifyListener) {
            ListScreen2.layoutScreen(screenWidth, screenHeight);
        }
    }

    public abstract int numColors();

    public abstract int numAlphaLevels();

    public final void showScreen(ListScreen2 target) {
        if (hasScreen()) {
            prepareScreen();
        } else {
            // Without a subclass screen, the controller's parent gets hideNotify before the target
            // replaces it.
            hideScreen(getCurrentScreen());
        }
        this.controller.setParent(target);
        this.controller.setSelection(111);
    }

    protected abstract void prepareScreen();

    public abstract void showDialog(Object obj, DialogListener dialogListener);

    public final ListScreen2 getCurrentScreen() {
        // A subclass screen comes from createScreen; otherwise the result is the controller's
        // parent, or null when there is no controller.
        if (hasScreen()) {
            return createScreen();
        }
        if (this.controller == null) {
            return null;
        }
        return this.controller.getParent();
    }

    protected abstract ListScreen2 createScreen();

    public abstract boolean hasScreen();

    protected void hideScreen(ListScreen2 screen) {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    public abstract boolean isVisible();

    public final void sendCommand(int cmd) {
        // Needs a controller; getCurrentScreen is the only method here that checks it for null.
        this.controller.setSelection(cmd);
    }

    public final void notifyMain() {
        sendCommand(111);
    }

    public final void flush() {
        if (!this.controller.isShowing()) {
            return;
        }
        this.controller.dismiss();
    }

    public abstract int getItemWidth();

    public abstract int getItemHeight();

    public abstract NavigableScreen createController(ListScreen2 listScreen2);

    public abstract void attachPlayer(NavigableScreen navigableScreen, Player player, VideoControl videoControl);
}
