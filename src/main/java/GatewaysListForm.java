/**
 * A single path menu for the gateways list, created on first use with no parent screen, that
 * refreshes itself after a file item is selected.
 */
public class GatewaysListForm extends PathMenu {

    private static GatewaysListForm instance;

    private GatewaysListForm() {
        super("Gateways", "gateways_list", "gateways_list", null);
    }

    protected void onFileSelected(FileItem fi) {
        super.onFileSelected(fi);
        refresh();
    }

    public static GatewaysListForm getInstance() {
        if (instance == null) {
            instance = new GatewaysListForm();
        }
        return instance;
    }
}
