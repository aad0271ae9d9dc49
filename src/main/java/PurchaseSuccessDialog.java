/**
 * Continue button for the purchase-success dialog, which closes the store and returns to the
 * screen that opened it. A chat screen is flagged for pending open, and a smiley picker is
 * reloaded and set to its last entry before being shown. Any other caller is simply shown.
 */
class PurchaseSuccessDialog implements SoftKeyHandler {

    private final EmoticonStore2 owner;


    PurchaseSuccessDialog(EmoticonStore2 owner) {
        this.owner = owner;
    }

    public String rightLabel() {
        return null;
    }

    public String leftLabel() {
        return "Continue";
    }

    public void onRightKey() {
    }

    public void onLeftKey() {
        EmoticonStore2.setInstance(null);
        if (EmoticonStore2.getPreviousOf(owner) instanceof AbstractChatScreen) {
            ((AbstractChatScreen) EmoticonStore2.getPreviousOf(owner)).setPendingOpen(true);
        } else {
            if (EmoticonStore2.getPreviousOf(owner) instanceof SmileyPickerScreen) {
                ((SmileyPickerScreen) EmoticonStore2.getPreviousOf(owner)).reload();
                ((SmileyPickerScreen) EmoticonStore2.getPreviousOf(owner)).selectLast();
            }
            EmoticonStore2.getPreviousOf(owner).showScreen();
        }
    }

}
