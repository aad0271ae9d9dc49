/**
 * Item listener that asks the app host to open its fixed URL each time the item is activated.
 */
final class UrlOpener
implements ItemListener {
    private final String url;

    UrlOpener(String url) {
        this.url = url;
    }

    public void onItemAction(ListItem listItem) {
        AppServices.getAppHost().platformRequest(this.url);
    }
}
