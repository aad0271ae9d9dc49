/**
 * Callback for the report dialog that acts only on action 3. It expects data to be Object[]
 * {Integer reason id, String note}, sends the report for the chat contact, and then goes back to
 * the previous screen.
 */
class ReportAbuseListener implements ValueCallback {

    private final ChatContact chat;


    ReportAbuseListener(ChatContact chat) {
        this.chat = chat;
    }

    public void accept(Object source, int action, Object data) {
        if (action != 3) {
            return;
        }

        Integer reasonId = (Integer) ((Object[]) data)[0];
        String note = (String) ((Object[]) data)[1];
        ChatContact.sendReportOn(chat, reasonId.intValue(), note);
        ChatContact.goBackFrom(chat);
    }

}
