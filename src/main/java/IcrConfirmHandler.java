/**
 * Soft-key handler that answers an ICR request from fromNickname through the ServerConnection
 * singleton: the right key sends ICR with "0" and the left key sends it with "1". After sending,
 * both keys call goBack on whatever screen AppServices reports as current.
 */
class IcrConfirmHandler implements SoftKeyHandler {
    private final String fromNickname;
    private final String rightLabel;
    private final String leftLabel;
    private final CommandDispatcher dispatcher;

    IcrConfirmHandler(CommandDispatcher dispatcher, String fromNickname, String rightLabel, String leftLabel) {
        this.dispatcher = dispatcher;
        this.fromNickname = fromNickname;
        this.rightLabel = rightLabel;
        this.leftLabel = leftLabel;
    }

    public void onRightKey() {
        ServerConnection.getInstance().sendCommand(new String[]{"ICR", fromNickname, "0"});

        AppServices.getScreen().getCurrentScreen().goBack();
    }

    public void onLeftKey() {
        ServerConnection.getInstance().sendCommand(new String[]{"ICR", fromNickname, "1"});

        AppServices.getScreen().getCurrentScreen().goBack();
    }

    public String rightLabel() {
        return rightLabel;
    }

    public String leftLabel() {
        return leftLabel;
    }
}
