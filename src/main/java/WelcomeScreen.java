/**
 * Welcome screen showing greeting text and a single "Continue" item. Choosing it, any command, or
 * a drag whose computeHoldDirection result is 4 opens the SearchScreen instance. showScreen also
 * obtains that instance ahead of time, and each showNotify sends platform id 0 to the server.
 * goBack does nothing, and shortcuts are disabled.
 */
public class WelcomeScreen extends ListScreen2 implements CommandTarget {
    public WelcomeScreen() {
        super("Chatwave");
        setTextContent("Welcome to Chatwave.\n\nChat with friends.\nMeet new people.\n\nView our Privacy Policy at chatwave.example/privacy");
        addMenuItem("Continue");
        setCommandListener(this);
        shortcutsEnabled = false;
    }

    public void handleKeyEvent(int key, int state) {
        super.handleKeyEvent(key, state);
    }

    public void handleCommand(String command) {
        onSelect();
    }

    public void onSelect() {
        SearchScreen.getInstance().showScreen();
    }

    protected void onShow() {
        super.onShow();
    }

    public void showScreen() {
        super.showScreen();
        SearchScreen.getInstance();
    }

    public void showNotify() {
        super.showNotify();
        ServerConnection.getInstance().sendPlatformId(0);
    }

    public void goBack() {
    }

    public void onDragEvent(int px1, int py1, int px2, int py2) {
        int dx = px2 - px1;
        int dy = py2 - py1;
        if (computeHoldDirection(dx, dy, Math.abs(dx), Math.abs(dy)) == 4) {
            onSelect();
        }
    }
}
