/**
 * List item that asks the emoticon cache for its image when constructed and draws icon 37 in its
 * place until onImageLoaded stores the image and sends command 111.
 */
public class ImageItem extends ListItem implements ImageCallback {
    private final int size = 37;
    private PixelImage image;

    public ImageItem(String key) {
        EmoticonCache.getInstance().requestImage(key, this);
    }

    public void onImageLoaded(PixelImage image) {
        this.image = image;
        AppServices.getScreen().sendCommand(111);
    }

    public void paint(Painter graphics, int x, int y, boolean focused) {
        if (this.image == null) {
            ThemeManager.drawIcon(graphics, 37, x, y, 20);
        } else {
            graphics.drawImage(this.image, x, y, 20);
        }
    }

    public int computeHeight() {
        return ThemeManager.getBannerHeight();
    }
}
