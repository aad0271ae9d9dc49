/*
 * Paints a soft key from two cached images of the same size, a plain one and a focused one that
 * adds an inner success-colored rounded outline. Both are rebuilt together only when missing or
 * when their size no longer matches. Type 1 labels are drawn as a banner through ThemeManager, and
 * type 0 labels as a single character.
 */
import javax.microedition.lcdui.Graphics;

public class SoftKeyLabel {
private byte type;
private int label;
private PixelImage image;
private PixelImage imageAlt;
public SoftKeyLabel(byte type, int label, String accessKey) {
    this.type = type;
    this.label = label;
}

public int getWidth() {
    if(image == null) {
        // Before the first paint the width is the banner span plus six pixels of padding;
        // afterwards it is the cached image's width.
        return 3 + ThemeManager.getBannerSpan() + 2 + 1;
    }
    return image.getWidth();
}

public void paint(Painter painter, int x, int bottomY, boolean focused) {
    int width = getWidth();
    // The bottomY argument is used directly as the image height.
    int height = bottomY;
    int padding = 1;
    int paneWidth = width - padding - padding;
    int paneHeight = height;
    // Checking the size keeps the cache valid when the width or the passed height changes between
    // paints.
    if(image == null || image.getWidth() != width || image.getHeight() != height) {
        image = AppServices.createBlankImage(width, height);
        imageAlt = AppServices.createBlankImage(width, height);
        Painter imagePainter = image.getPainter();
        Painter altPainter = imageAlt.getPainter();
        int leftX = 0;

        imagePainter.setColor(ThemeManager.getDefaultColor());
        imagePainter.fillRect(leftX, 0, width, height);

        altPainter.setColor(ThemeManager.getDefaultColor());
        altPainter.fillRect(leftX, 0, width, height);
        int borderInset = 0;
        imagePainter.setColor(ThemeManager.getStatusColor());
        StringUtil.drawRoundRect(imagePainter, leftX, borderInset, width, height, 2);

        altPainter.setColor(ThemeManager.getStatusColor());
        StringUtil.drawRoundRect(altPainter, leftX, borderInset, width, height, 2);
        altPainter.setColor(ThemeManager.getSuccessColor());
        StringUtil.drawRoundRect(altPainter, leftX + padding, borderInset, paneWidth, paneHeight, 2);

        // Shift binds looser than minus, so this is (width - span) / 2; for example width 20 and
        // span 14 give 3, which centers the banner.
        leftX = width - ThemeManager.getBannerSpan() >> 1;
        if(type == 1) {
            ThemeManager.drawBanner(imagePainter, label, leftX, height >> 1,
                    Graphics.LEFT | Graphics.VCENTER);
            ThemeManager.drawBanner(altPainter, label, leftX, height >> 1,
                    Graphics.LEFT | Graphics.VCENTER);
        } else if(type == 0) {
            imagePainter.setFont(ThemeManager.secondaryStyle);
            altPainter.setFont(ThemeManager.secondaryStyle);
            imagePainter.setColor(ThemeManager.getDisabledColor());
            altPainter.setColor(ThemeManager.getDisabledColor());
            // Centering uses the target painter's font metrics, not those of secondaryStyle set on
            // the image painters.
            leftX = (width >> 1) - (painter.getFont().charWidth((char) label) >> 1);
            int topY = (height >> 1) - (painter.getFont().getHeight() >> 1);
            imagePainter.drawChar((char) label, leftX, topY, Graphics.LEFT | Graphics.TOP);
            altPainter.drawChar((char) label, leftX, topY, Graphics.LEFT | Graphics.TOP);
        }
    }
    // The focused flag picks the image with the inner outline.
    painter.drawImage(focused ? imageAlt : image, 0, 0, 0);
}
}
