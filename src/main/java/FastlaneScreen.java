/**
 * A single list screen that shows one row per stored Fastlane entry in store order, created on
 * first request with the main menu as its parent. On the first show it turns on a loading state
 * only when the store is empty and not yet loaded, then builds the list. Once loading is done and
 * the store is empty, it shows a text line instead of rows. Becoming visible clears the store's
 * dirty flag, and reload rebuilds the list after FastlaneStore.load.
 */
public class FastlaneScreen extends ListScreen2 {

    private static FastlaneScreen inst;
    private boolean firstShow=true;

    public static FastlaneScreen getInstance() {
        if(inst==null) {
            inst=new FastlaneScreen();
        }

        return inst;
    }

    private FastlaneScreen() {
        super("Fastlane");

        setWrapNavigation(false);
        setParentScreen(Ads.menu);
    }

    protected void onShow() {
        super.onShow();

        if (!firstShow) return;

        firstShow=false;

        if(FastlaneStore.size()==0 && !FastlaneStore.isLoaded()) {
            setLoading(true);
        }

        rebuildList();
    }

    private void rebuildList() {
        clear();

        if(FastlaneStore.size()==0 && FastlaneStore.isLoaded()) {
            addTextLines("There are no Fastlane entries at this time.");
            return;
        }

        for(int i=0; i< FastlaneStore.size(); i++) {
            FastlaneEntry fe= FastlaneStore.get(i);
            appendItem(fe.getView());
        }
    }

    public void showNotify() {
        super.showNotify();

        Ads.currentForm = this;
        FastlaneStore.setDirty(false);
    }

    public void reload() {
        setLoading(true);
        rebuildList();
        setLoading(false);
    }
}
