/**
 * Handler for the first verification dialog: Verify opens the SMS confirmation dialog passed at
 * construction, and Cancel runs no code in this class.
 */
class VerifyCancelHandler implements SoftKeyHandler {
    private final NavigationForm verifyDialog;
    private final ProfileScreen profileScreen;

    VerifyCancelHandler(ProfileScreen profileScreen, NavigationForm verifyDialog) {
        this.profileScreen = profileScreen;
        this.verifyDialog = verifyDialog;
    }

    public void onRightKey() {
    }

    public void onLeftKey() {
        ListScreen2.showDialog(verifyDialog);
    }

    public String rightLabel() { return "Cancel"; }

    public String leftLabel() {
        return "Verify";
    }
}
