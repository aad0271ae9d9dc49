/**
 * Completes an abuse report started from the picker. When the report screen calls back with code 3
 * and an array holding a reason code and a comment, it sends them with the reported name and room
 * to the server, then goes back from the screen that was current when the report began; other
 * codes are ignored.
 */
class ReportAbuseCallback implements ValueCallback
{
    private final String reportedName;
    private final String reportedRoom;
    private final ListScreen2 parentScreen;
    private final ImageScreen picker;
    
    ReportAbuseCallback(final ImageScreen picker, final String reportedName, final String reportedRoom, final ListScreen2 parentScreen) {
        this.picker = picker;
        this.reportedName = reportedName;
        this.reportedRoom = reportedRoom;
        this.parentScreen = parentScreen;
    }
    
    @Override
    public void accept(final Object o, final int n, final Object o2) {
        if (n != 3) {
            return;
        }
        final Integer reasonCode = (Integer) ((Object[])o2)[0];
        final String comment = (String) ((Object[])o2)[1];
        ServerConnection.getInstance().sendRoomUpdate(this.reportedName, this.reportedRoom, reasonCode.intValue(), comment);
        if (this.parentScreen != null) {
            this.parentScreen.goBack();
        }
    }
}
