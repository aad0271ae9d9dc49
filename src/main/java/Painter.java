/**
 * Declares the drawing operations for screens: clip and translation control, color and font state,
 * text, lines, rectangles, rounded rectangles, images and image regions. The anchor constants are
 * single bits, so they combine by OR; for example, TOP | LEFT is 16 + 4 = 20.
 */
public interface Painter {
    /** Anchor values of javax.microedition.lcdui.Graphics; GraphicsAdapter passes anchors straight through. */
    int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    void clipRect(int i, int i2, int i3, int i4);

    void drawChar(char c, int i, int i2, int i3);

    void drawImage(PixelImage pixelImage, int i, int i2, int i3);

    void drawImageRegion(PixelImage pixelImage, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8);

    void drawLine(int i, int i2, int i3, int i4);

    void drawRect(int i, int i2, int i3, int i4);

    void drawString(String str, int i, int i2, int i3);

    void drawText(String str, int i, int i2, int i3, int i4);

    void excludeClip(int i, int i2, int i3, int i4);

    void fillRect(int i, int i2, int i3, int i4);

    int getClipHeight();

    int getClipWidth();

    int getClipX();

    int getClipY();

    Font2 getFont();

    int getTranslateX();

    int getTranslateY();

    void intersectClip(int i, int i2, int i3, int i4);

    /** Sets the clip to the whole screen. */
    void resetClip();

    /** Moves the origin back to the top-left corner of the screen. */
    void resetTranslation();

    void setClip(int i, int i2, int i3, int i4);

    void setColor(int i);

    void setColor(int i, int i2, int i3);

    void setFont(Font2 font2);

    void translate(int i, int i2);

    void drawRoundRect(int i, int i2, int i3, int i4, int i5, int i6);

    void fillRoundRect(int i, int i2, int i3, int i4, int i5, int i6);
}
