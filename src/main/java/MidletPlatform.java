/*
 * Binds DisplayBase2 to a MIDlet's Display, with a MainCanvas as the controller. prepareScreen
 * makes the canvas full-screen and current, and showDialog swaps in another Displayable after
 * hiding the canvas's screen. createScreen reads the active screen back from whichever MainCanvas
 * is shown. attachPlayer fits video between two theme-font-high bands and falls back to full
 * screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public final class MidletPlatform extends DisplayBase2 {
    private Display display;

    public MidletPlatform(MIDlet midlet) {
        super(new MainCanvas());
        this.display = Display.getDisplay(midlet);
    }

    public int numColors() {
        return this.display.numColors();
    }

    public int numAlphaLevels() {
        return this.display.numAlphaLevels();
    }

    public boolean isVisible() {
        // DeviceProfile.hasTouchScreen relies on this, so touch support means the canvas reports
        // pointer events.
        return ((MainCanvas) controller).hasPointerEvents();
    }

    public int getItemWidth() {
        return ((MainCanvas) controller).getWidth();
    }

    public int getItemHeight() {
        return ((MainCanvas) controller).getHeight();
    }

    protected void prepareScreen() {
        ((MainCanvas) controller).setFullScreenMode(true);
        this.display.setCurrent((MainCanvas) controller);
    }

    public boolean hasScreen() {
        // True while anything other than the controller canvas is current, for example a dialog
        // shown by showDialog.
        return display.getCurrent() != controller;
    }

    protected ListScreen2 createScreen() {
        if (display.getCurrent() instanceof MainCanvas) {
            // Returns the canvas's pending screen, or its current one when none is pending; null
            // when something other than a MainCanvas is shown.
            return ((MainCanvas) display.getCurrent()).getParent();
        }
        return null;
    }

    public void showDialog(final Object o, DialogListener l) {
        if (!(o instanceof Displayable)) {
            return;
        }
        // The screen is hidden before the dialog becomes current, and the dialog's commands go to
        // the given listener.
        hideScreen(controller.getParent());
        ((Displayable) o).setCommandListener(l);
        this.display.setCurrent((Displayable) o);
    }

    public NavigableScreen createController(final ListScreen2 parent) {
        NavigableScreen instance = new MainCanvas();
        instance.setParent(parent);
        return instance;
    }

    public void attachPlayer(NavigableScreen controller, final Player player, final VideoControl videoControl) {
        // 1 is VideoControl.USE_DIRECT_VIDEO, which takes the Canvas as the container to draw
        // into.
        videoControl.initDisplayMode(1, controller);
        try {
            // The height leaves room for one default-font band and one text-font band. For
            // example, a screen height of 320 with font heights 20 and 16 gives 284, and y =
            // halfHeight 160 - 142 = 18.
            videoControl.setDisplaySize(DisplayBase2.screenWidth, DisplayBase2.screenHeight - (ThemeManager.getDefaultStyle().getHeight() + ThemeManager.getTextStyle().getHeight()));
            videoControl.setDisplayLocation(0, DisplayBase2.halfHeight - (videoControl.getDisplayHeight() >> 1));
        } catch (MediaException e) {
            try {
                videoControl.setDisplayFullScreen(true);
            } catch (MediaException ex) {
            }
        }
    }
}
