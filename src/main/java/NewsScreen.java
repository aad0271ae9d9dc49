/*
 * Singleton list of news captions from the server. The first showNotify turns on loading and sends
 * the request, addItem appends one entry per new id, and markNoMore ends loading. Choosing an
 * entry turns loading on again, sends its id through sendNig and marks its icon; showNewsDetail
 * opens a text screen only while this screen is shown and loading. Connection events arrive only
 * between showNotify and hideNotify.
 */
import java.util.Vector;

public class NewsScreen extends ListScreen2 implements ItemListener, ScreenListener {
    private static NewsScreen instance;
    
    /** Whether the news request has already been sent */
    private boolean loaded = false;

    /** True after the request until markNoMore is called */
    private boolean hasMore;

    /** List of news IDs that have been shown. Do not show an ID twice. */
    private Vector shownIds;

    private NewsScreen() {
        super("Parlo News");
        setParentScreen(Ads.menu);
    }

    public void showNotify() {
        super.showNotify();
        Ads.menu.updateNewsBadge(false);
        ServerConnection.getInstance().addListener(this);

        if (!loaded) {
            // Request news
            setLoading(true);
            shownIds = new Vector();
            ServerConnection.getInstance().sendNetworkRequest();
            loaded = true;
            hasMore = true;
        }
    }

    public void hideNotify() {
        super.hideNotify();
        ServerConnection.getInstance().removeListener(this);
    }

    public void addItem(int id, String caption, boolean seen) {
        // shownIds also maps list positions to news ids for onItemAction, so a repeated id is
        // dropped to keep the two in step.
        if (shownIds.contains(new Integer(id))) {
            return;
        }
        shownIds.addElement(new Integer(id));

        appendItem(new CheckItem(caption, "View",
                seen ? 4007 : 7, this));
    }

    public void markNoMore() {
        hasMore = false;
        setLoading(false);
    }

    public void showNewsDetail(int id, String date, String caption, String content) {
        // A reply that arrives after the screen was left or loading was stopped opens nothing.
        if (!this.isShown() || !isLoading()) {
            return;
        }

        ListScreen2 newsForm = new ListScreen2("Parlo News");
        newsForm.setParentScreen(this);
        newsForm.addTextLines(caption);
        newsForm.addTextLines("Date: " + date);
        newsForm.addTextLines("");
        newsForm.addTextLines(content);
        newsForm.setWrapNavigation(false);
        newsForm.showScreen();

        setLoading(false);
    }

    public void onItemAction(ListItem item) {
        setLoading(true);
        ServerConnection.getInstance().sendNig(((Integer)shownIds.elementAt(focusIndex)).toString());
        CheckItem checkItem = (CheckItem) item;
        checkItem.setIcon(4007);
    }

    /**
     * Returns the only NewsScreen instance.
     */
    public static NewsScreen getInstance() {
        if (instance == null) {
            instance = new NewsScreen();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public void goBack() {
        // With loading on and no more list items expected, e.g. while waiting for a chosen entry's
        // detail, Back only stops the wait; otherwise it leaves the screen.
        if (isLoading() && !hasMore) {
            setLoading(false);
            return;
        }

        super.goBack();
    }

    public void onConnected() {
    }

    public void onDisconnected() {
        goBack();
    }

}
