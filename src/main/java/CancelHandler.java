/**
 * Soft-key handler with the fixed labels Ok and Cancel: Ok calls showScreen on the EditFieldForm
 * given at construction, and Cancel runs no code in this class.
 */
class CancelHandler implements SoftKeyHandler {
    private final EditFieldForm dialogCallback;
    private final CommandDispatcher dispatcher;

    CancelHandler(CommandDispatcher dispatcher, EditFieldForm dialogCallback) {
        this.dispatcher = dispatcher;
        this.dialogCallback = dialogCallback;
    }

    public String leftLabel() {
        return "Ok";
    }

    public String rightLabel() {
        return "Cancel";
    }

    public void onLeftKey() {
        dialogCallback.showScreen();
    }

    public void onRightKey() {
    }
}
