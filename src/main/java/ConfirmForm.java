/**
 * Confirmation screen whose two actions and labels come from a SoftKeyHandler; the left label is
 * also added as a menu item when the screen is built. A command equal to the left label calls
 * onLeftKey, and one equal to the right label calls onRightKey; either way the screen then goes
 * back. onSelect acts as the left command. Labels are fetched from the handler at every
 * comparison.
 */
public class ConfirmForm
extends ListScreen2
implements CommandTarget {

    private SoftKeyHandler listener;

    public ConfirmForm(String title, SoftKeyHandler listener) {
        super(title);
        this.listener = listener;
        this.addMenuItem(this.getLeftLabel());
    }

    public ConfirmForm(SoftKeyHandler listener) {
        this("Chatly", listener);
    }

    public void onConfirm() {
        this.listener.onLeftKey();
    }

    public void onCancel() {
        this.listener.onRightKey();
    }

    public String getLeftLabel() {
        return this.listener.leftLabel();
    }

    public String getRightLabel() {
        return this.listener.rightLabel();
    }

    public void handleCommandKey(int keyCode, int gameAction) {
        // The select key confirms and stays on this screen. The back key cancels and goes back.
        if (AppServices.getPlatform().isSelectKey(keyCode, gameAction)) {
            this.onConfirm();
        } else if (AppServices.getPlatform().isBackKey(keyCode, gameAction)) {
            this.onCancel();
            this.goBack();
        }
    }

    public void handleCommand(String command) {
        if (this.getLeftLabel().equals(command)) {
            this.onConfirm();
            this.goBack();
        } else if (this.getRightLabel().equals(command)) {
            this.onCancel();
            this.goBack();
        }
    }

    public void onSelect() {
        this.handleCommand(this.getLeftLabel());
    }
}
