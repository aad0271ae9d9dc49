/**
 * Singleton style picker built on PathMenu. populate takes a field array of at least eleven
 * entries. It shows a ConfirmForm with the image decoded from fields[6], the cost, size and text
 * from fields 3 to 5, and keeps fields 1 and 7 to 10 for the download. Save (onLeftKey) returns to
 * this menu, shows download progress and sends those five values plus the free store size. Cancel
 * only clears the loading state. clearRegistry drops the singleton, so the next getInstance builds
 * a new one.
 */
public class MessageFeed
extends PathMenu
implements SoftKeyHandler {

    private String styleName;
    private String styleFile;
    private String styleUrl;
    private String styleHash;
    private String styleExtra;
    private static MessageFeed instance;

    private MessageFeed() {
        super("Change Style", "stylez" + separator + "Stylez+", "stylez", null);
    }

    public void populate(String[] fields) {
        ConfirmForm confirmForm = new ConfirmForm(this);
        confirmForm.setParentScreen(AppServices.getScreen().getCurrentScreen());
        confirmForm.appendItem(new IconItem(AppServices.decodeImage(StringUtil.decode(fields[6]))));
        confirmForm.addTextLines("*Cost:* " + fields[3]);
        confirmForm.addTextLines("*Size:* " + fields[4]);
        confirmForm.addTextLines(fields[5]);
        confirmForm.showScreen();
        this.styleName = fields[1];
        this.styleFile = fields[7];
        this.styleUrl = fields[8];
        this.styleHash = fields[9];
        this.styleExtra = fields[10];
        MessageFeed.getInstance().refresh();
    }

    public void onLeftKey() {
        this.showScreen();
        // The progress screen reports back to this same singleton.
        ProgressScreen.getInstance().showProgress(6, "Downloading Style", MessageFeed.getInstance());
        ServerConnection.getInstance().sendSpg(new String[]{this.styleName, this.styleFile, this.styleUrl, this.styleHash, this.styleExtra, Settings.getStoreFreeSize()});
    }

    public void onRightKey() {
        this.setLoading(false);
    }

    public String leftLabel() {
        return "Save";
    }

    public String rightLabel() {
        return "Cancel";
    }

    public static MessageFeed getInstance() {
        if (instance == null) {
            instance = new MessageFeed();
        }
        return instance;
    }

    public static void clearRegistry() {
        instance = null;
    }
}
