/**
 * Soft-key handler for a failed purchase. Its mode chooses the left label: 2 gives Get GoCredits,
 * 3 gives Continue, and any other value gives an empty label. There is no right button.
 */
class PurchaseErrorDialog implements SoftKeyHandler {

    private final int buttonMode;
    private final EmoticonStore2 owner;


    PurchaseErrorDialog(EmoticonStore2 owner, int mode) {
        this.owner = owner;
        buttonMode = mode;
    }

    public String leftLabel() {
        switch (buttonMode) {
            case 2:
                return "Get GoCredits";
            case 3:
                return "Continue";
        }
        return "";
    }

    public String rightLabel() {
        return null;
    }

    /**
     * Only Get GoCredits acts. It opens the credits screen from the current screen, then discards
     * the store singleton and its item list. Continue does nothing here.
     */
    public void onLeftKey() {
        String label = leftLabel();
        if (!"Get GoCredits".equals(label)) {
            return;
        }
        Ads.showGoCredits(AppServices.getScreen().getCurrentScreen());
        EmoticonStore2.setInstance(null);
        EmoticonStore2.getItemsOf(owner).removeAllElements();
        EmoticonStore2.setItemsOf(owner, null);
    }

    public void onRightKey() {
    }

}
