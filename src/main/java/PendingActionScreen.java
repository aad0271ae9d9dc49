public class PendingActionScreen extends NavigationForm {

    public PendingActionScreen() {
        super("2go", AppServices.getPlatform().hasNetworkAccess() ? "2go can search your phone contacts to automatically connect you with your friends." : "2go can search your phone contacts to automatically connect you with your friends. Press Yes at the next screen to do this.");
    }

    protected void onPositive() {
        if (!AppServices.hasContacts()) {
            ServerConnection.getInstance().sendUapd();
        } else {
            StringBuffer sb = new StringBuffer("UAP");
            for (int j = 0; j < AppServices.getContactCount(); j++) {
                sb.append('\u0001');
                sb.append(AppServices.getContactName(j));
                sb.append('\u0003');
                sb.append(AppServices.translate(AppServices.getContactName(j)));
            }
            ServerConnection.getInstance().sendRawG(sb.toString());
        }
    }

    protected void onNegative() {
        if (AppServices.getPlatform().hasNetworkAccess()) {
            goBack();
            if (ListScreen2.hasDialog()) {
                ServerConnection.getInstance().sendRawF("UAPD");
            }
        } else {
            onPositive();
        }
    }

    public String getLeftLabel() {
        return "Continue";
    }

    public String getRightLabel() {
        return AppServices.getPlatform().hasNetworkAccess() ? "Cancel" : "";
    }
}
