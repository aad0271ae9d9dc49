/**
 * Yes/No soft keys for the buy prompt. Yes starts the purchase through the store's static bridge,
 * and No re-shows the store screen.
 */
class PurchaseConfirmDialog implements SoftKeyHandler {

    private final EmoticonStore2 owner;


    PurchaseConfirmDialog(EmoticonStore2 owner) {
        this.owner = owner;
    }

    public String leftLabel() {
        return "Yes";
    }

    public String rightLabel() {
        return "No";
    }

    public void onLeftKey() {
        EmoticonStore2.triggerPurchase(owner);
    }

    public void onRightKey() {
        owner.showScreen();
    }

}
