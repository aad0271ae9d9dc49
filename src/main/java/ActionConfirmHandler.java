/**
 * Soft-key handler for a confirmation prompt about an action offered by fromNickname. The labels
 * are fixed at construction. Each key press reports the choice for fromNickname through the
 * ServerConnection singleton; the left key first sends an SMS through AppServices.
 */
class ActionConfirmHandler implements SoftKeyHandler {
    private final String fromNickname;
    private final String actionName;
    private final String actionValue;
    private final String rightLabel;
    private final String leftLabel;
    private final CommandDispatcher dispatcher;

    /**
     * All arguments are stored as given, and the two label methods return the label strings
     * unchanged.
     */
    ActionConfirmHandler(CommandDispatcher dispatcher, String fromNickname,
                         String actionName, String actionValue,
                         String rightLabel, String leftLabel) {
        this.dispatcher = dispatcher;
        this.fromNickname = fromNickname;
        this.actionName = actionName;
        this.actionValue = actionValue;
        this.rightLabel = rightLabel;
        this.leftLabel = leftLabel;
    }

    /**
     * The right key only sends the "0" reply. The left key sends the SMS first and passes what
     * AppServices.sendSms returns along with the "1" reply.
     */
    public void onRightKey() {
        ServerConnection.getInstance().sendSmsIcrrZero(fromNickname);
    }

    public void onLeftKey() {
        ServerConnection.getInstance().sendSmsIcrrOne(fromNickname,
                AppServices.sendSms(actionName, actionValue));
    }

    public String rightLabel() {
        return rightLabel;
    }

    public String leftLabel() {
        return leftLabel;
    }
}
