/**
 * Completion callback for the verification dialog. When closeOnDone is true it shows the screen it
 * was given; otherwise it does nothing.
 */
class VerificationCallback implements CompletionCallback {
    private final boolean closeOnDone;
    private final ListScreen2 screen;
    private final ProfileFieldEditor editor;

    VerificationCallback(ProfileFieldEditor editor, boolean closeOnDone, ListScreen2 screen) {
        this.editor = editor;
        this.closeOnDone = closeOnDone;
        this.screen = screen;
    }

    public void onComplete() {
        if (closeOnDone) {
            screen.showScreen();
        }
    }
}
