/*
 * A single store screen that lists emoticon packs, shows one pack's details and runs its purchase.
 * The state field drives what showNotify does. In state 0 it requests the list, which
 * parseResponse turns into CheckItems before moving to state 1. Selecting an item requests pack
 * details, which showPack records and showDetails renders in state 2. A purchase sends the buy
 * request and runs a 3000 ms progress display fed by a timer every 100 ms. completePurchase shows
 * success only after both the time has run out and the server reply has arrived. Leaving from the
 * list tears the singleton down.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class EmoticonStore2 extends ListScreen2 implements ItemListener, CommandTarget {

    /**
     * Cleared on exit and after a successful purchase, so the next getInstance builds a fresh
     * screen in state 0.
     */
    private static EmoticonStore2 instance = null;

    private String packId;
    private Vector packItems;
    private Hashtable details;
    private String title;
    private String description;
    private String price;
    private String receipt;
    private ListScreen2 previousScreen;
    private TimerTask purchaseTask;
    private int elapsedMillis;
    /**
     * 0 means nothing is loaded, 1 means the pack list is shown, and 2 means one pack's details
     * are shown.
     */
    private int state;
    /**
     * Set once the progress time has reached 3000 ms.
     */
    private boolean purchaseDone;
    /**
     * Set once the server's purchase reply has arrived. Success is shown only when both flags are
     * true.
     */
    private boolean purchaseReady;


    private EmoticonStore2() {
        super("2go Store");
        state = 0;
    }

    public void showNotify() {
        super.showNotify();

        // State 2 has no case here, so showing the screen again leaves the detail content as it
        // is.
        switch (state) {
            case 0:
                setLoading(true);
                packItems = new Vector();
                ServerConnection.getInstance().sendSl();
                break;

            case 1:
                // An empty or missing list in state 1 is requested again from the server rather
                // than left blank.
                if (packItems == null || packItems.isEmpty()) {
                    if (packItems == null) packItems = new Vector();
                    clear();
                    setLoading(true);
                    ServerConnection.getInstance().sendSl();
                } else {
                    clear();
                    // The existing CheckItems are reused instead of being rebuilt from the server.
                    for (int i = 0; i < packItems.size(); i++) {
                        appendItem((CheckItem) packItems.elementAt(i));
                    }
                }
                break;
        }
    }

    public void onItemAction(ListItem item) {
        clear();
        setLoading(true);
        CheckItem check = (CheckItem) item;
        String id = (String) check.getUserData();

        // New details are fetched when no pack is current, no images are cached, or a different
        // pack was picked. For example, picking the same pack a second time after its images have
        // loaded skips the request and calls showDetails directly.
        if (StringUtil.isEmpty(packId) || details == null || details.isEmpty() || !id.equals(packId)) {
            details = new Hashtable();
            TableCache.getInstance().removeTable(packId);
            packId = null;
            price = null;
            description = null;
            ServerConnection.getInstance().requestPack(id);
        } else {
            showDetails(details);
        }
    }

    public void setPackId(String id) {
        // Only the part before the first char-2 separator is kept as the pack id.
        String[] parts = StringUtil.split(id, (char) 2);
        packId = parts[0];
        ServerConnection.getInstance().sendSlc(packId);
    }

    /**
     * parts[3] is the title and each entry from index 4 on is split on char 2. For example, a
     * response of length 6 yields 2 entries.
     */
    public void parseResponse(String[] parts) {
        title = parts[3];
        int count = parts.length - 4;
        String[][] values = new String[count][];
        int idx = 0;

        for (int i = 4; i < parts.length; i++) {
            String[] segs = StringUtil.split(parts[i], (char) 2);
            values[idx++] = segs;
        }

        buildItems(values);
    }

    private void buildItems(String[][] data) {
        int start = 23;

        for (int i = 0; i < data.length; i++) {
            String[] seg = data[i];
            // Segments 2 and 3 go to the CheckItem, and segment 0 is kept as user data, which
            // onItemAction reads as the pack id.
            CheckItem item = new CheckItem(seg[2], seg[3], start, this);
            item.setUserData(seg[0]);
            packItems.addElement(item);
            appendItem(item);
        }

        setLoading(false);
        // State 1 is set only after every item has been appended.
        state = 1;
    }

    public void showPack(String packTitle, String packDesc, String packPrice, String payCmd, String packId, int status) {
        clearMenuItems();
        title = packTitle;
        description = packDesc;
        this.packId = packId;

        // Status 1 means the pack is already owned. Nulling commandLabel disables the buy paths in
        // handleCommandKey and handleCommand.
        if (status == 1) {
            price = "You already own this pack";
            commandLabel = null;
            clearMenuItems();
        } else {
            price = packPrice;
            commandLabel = payCmd;
            addMenuItem(payCmd);
        }

        // The image request carries the pack id and the theme's banner height.
        ServerConnection.getInstance().sendEgbZero(packId, ThemeManager.getBannerHeight());
    }

    public void showDetails(Hashtable imageData) {
        details = imageData;
        addTextLines(new StringBuffer().append("Name: ").append(title).toString());
        addTextLines(new StringBuffer().append("Description: ").append(description).toString());
        appendItem(new SeparatorItem());

        String priceLine;
        // Compares against the sentinel text that showPack stores in price for owned packs.
        if (price.equals("You already own this pack")) {
            priceLine = "You already own this pack";
        } else {
            priceLine = new StringBuffer().append("Price: ").append(price).append(" ").append("GoCredits").toString();
        }
        addTextLines(priceLine);
        appendItem(new SeparatorItem());
        appendItem(new PhotoGrid(imageData));
        setLoading(false);
        state = 2;
    }

    public void enter(ListScreen2 caller) {
        // The caller is kept both as the parent screen and for the exits in goBack and
        // PurchaseSuccessDialog.
        previousScreen = caller;
        setParentScreen(previousScreen);
        super.showScreen();
    }

    public void goBack() {
        // From the detail view, back returns to the list by re-showing this screen in state 1.
        if (state == 2) {
            state = 1;
            showScreen();
        } else {
            // Leaving from the list drops the cached table, the item list and the singleton. A
            // chat screen is flagged for pending open instead of being shown directly.
            TableCache.getInstance().removeTable(packId);
            packItems.removeAllElements();
            packItems = null;
            instance = null;
            if (previousScreen instanceof AbstractChatScreen) {
                ((AbstractChatScreen) previousScreen).setPendingOpen(true);
            } else {
                if (previousScreen instanceof SmileyPickerScreen) {
                    ((SmileyPickerScreen) previousScreen).selectLast();
                }
                previousScreen.showScreen();
            }
        }
    }

    private void showBuyDialog() {
        SoftKeyHandler handler = new PurchaseConfirmDialog(this);
        String message = new StringBuffer().append("Buy the ").append(title).append(" emoticon pack for ").append(price).append(" GoCredits?").toString();
        NavigationForm dialog = new NavigationForm(handler,
                new StringBuffer().append(title).append(" emoticon pack").toString(), message);
        showDialog(dialog);
    }

    public void handleCommandKey(int key, int gameAction) {
        // 35 and 42 are the MIDP key codes for the pound and star keys.
        if (key == DisplayBase.cursorHeight || key == DisplayBase.upKeyCode || key == 35) {
            goBack();
            return;
        }

        // A focused item that handles commands itself gets the key first.
        if (getCurrentItem() instanceof CommandTarget) {
            super.handleCommandKey(key, gameAction);
            return;
        }

        // The buy prompt is offered only while a buy command label is set, meaning the pack is not
        // owned.
        if (commandLabel != null &&
                (key == DisplayBase.cursorWidth || key == 42 ||
                        AppServices.getPlatform().isSelectKey(key, gameAction))) {
            showBuyDialog();
        }
    }

    private void startPurchase() {
        ServerConnection.getInstance().sendBuy(packId);
        // The 3000 ms total matches onPurchaseTick, which counts 100 ms per tick.
        ProgressScreen.getInstance().showProgress(3000, "Purchasing", this);
        purchaseTask = new PurchasePollTask(this);
        // A new Timer is created for each purchase, starting at once and repeating every 100 ms.
        // Its task only enqueues an event.
        new Timer().scheduleAtFixedRate(purchaseTask, 0L, 100L);
    }

    /**
     * It takes thirty ticks to reach 3000. After that, each tick sets purchaseDone again and
     * completes only if the reply is already in. For example, a reply at 1200 ms is held until the
     * 3000 ms tick, while a reply at 4500 ms completes straight away inside completePurchase.
     */
    public void onPurchaseTick() {
        ProgressScreen.getInstance().advance(100);
        elapsedMillis += 100;

        if (elapsedMillis >= 3000) {
            purchaseDone = true;
            if (purchaseReady) {
                completePurchase(receipt);
            }
        }
    }

    // The success dialog appears only once both the server reply and the progress time are in.
    public void completePurchase(String r) {
        receipt = r;
        if (!purchaseReady) {
            // The table is archived only on the first reply for a purchase.
            TableCache.getInstance().archiveTable(packId);
        }

        purchaseReady = true;
        if (!purchaseDone) {
            return;
        }

        // The timer and progress are stopped and both flags are reset, so the next purchase starts
        // from a clean state.
        purchaseTask.cancel();
        purchaseTask = null;
        ProgressScreen.getInstance().stop();
        purchaseDone = false;
        purchaseReady = false;
        receipt = null;

        SoftKeyHandler handler = new PurchaseSuccessDialog(this);
        NavigationForm dialog = new NavigationForm(handler, "Succesful Purchase", r);
        showDialog(dialog);
        // The list is discarded, so a later showNotify in state 1 finds it null and requests it
        // again.
        packItems.removeAllElements();
        packItems = null;
    }

    /**
     * outcome decides the error dialog's left button: 2 gives Get GoCredits and 3 gives Continue.
     */
    public void failPurchase(String message, int outcome) {
        purchaseTask.cancel();
        purchaseTask = null;
        ProgressScreen.getInstance().stop();

        SoftKeyHandler handler = new PurchaseErrorDialog(this, outcome);
        NavigationForm dialog = new NavigationForm(handler, "2go Store", message);
        showDialog(dialog);
    }

    public void handleCommand(String action) {
        // Only the current buy label triggers the buy prompt. Any other action is ignored.
        if (commandLabel != null && action.equals(commandLabel)) {
            onSelect();
        }
    }

    public void onSelect() {
        showBuyDialog();
    }

    public static EmoticonStore2 getInstance() {
        if (instance == null) {
            instance = new EmoticonStore2();
        }
        return instance;
    }


    /**
     * Static bridges for the dialog and timer helpers, which cannot reach the private members
     * directly.
     */
    static void triggerPurchase(EmoticonStore2 store) {
        store.startPurchase();
    }

    static EmoticonStore2 setInstance(EmoticonStore2 newInstance) {
        instance = newInstance;
        return newInstance;
    }

    static ListScreen2 getPreviousOf(EmoticonStore2 store) {
        return store.previousScreen;
    }

    static Vector getItemsOf(EmoticonStore2 store) {
        return store.packItems;
    }

    static Vector setItemsOf(EmoticonStore2 store, Vector newItems) {
        store.packItems = newItems;
        return newItems;
    }

}
