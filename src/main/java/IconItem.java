/**
 * List row that draws one image at the screen's half-width, after undoing any horizontal
 * translation, and uses the image's height as its own.
 */
public class IconItem extends ListItem {
    private PixelImage icon;

    public IconItem(PixelImage icon) {
        this.icon = icon;
    }

    public void paint(Painter painter, int width, int height, boolean selected) {
        painter.translate(-painter.getTranslateX(), 0);
        painter.drawImage(icon, DisplayBase2.halfWidth, 0, 0x11);
    }

    public int computeHeight() {
        return icon.getHeight();
    }
}
