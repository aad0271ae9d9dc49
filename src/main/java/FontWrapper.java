/*
 * Adapts an lcdui Font to the Font2 interface: measurement calls go to the wrapped Font, and the
 * derive methods build new wrappers around Font.getFont results. The no-argument constructor
 * leaves the font null, and every measurement method dereferences it.
 */
import javax.microedition.lcdui.Font;

public class FontWrapper implements Font2 {
    private Font font;

    public FontWrapper(final Font font) {
        this.font = font;
    }

    public FontWrapper() {
    }

    public int getHeight() {
        return font.getHeight();
    }

    public Font2 deriveFont(final int face, final int style, final int size) {
        return new FontWrapper(Font.getFont(face, style, size));
    }

    public int stringWidth(final String s) {
        // The width is built from per-character widths through substringWidth rather than the
        // Font's own stringWidth.
        return substringWidth(s, 0, s.length());
    }

    public int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public int substringWidth(String s, int offset, int count) {
        // Sums charWidth over indexes starting at offset while below count; stringWidth passes 0
        // and the full length.
        int width = 0;
        for (int i = offset; i < count; ++i) {
            width += font.charWidth(s.charAt(i));
        }
        return width;
    }

    public Object getNativeFont() {
        return font;
    }

    public int getStyle() {
        return font.getStyle();
    }

    public int getSize() {
        return font.getSize();
    }

    public int getBaselinePosition() {
        return font.getBaselinePosition();
    }

    public Font2 getBoldFont() {
        // Style 1 is Font.STYLE_BOLD; the italic and underlined variants below pass 2
        // (STYLE_ITALIC) and 4 (STYLE_UNDERLINED). Each passes that one flag alone, so the new
        // font keeps the face and size but not any other style bits the current font has.
        return new FontWrapper(Font.getFont(font.getFace(), 1, font.getSize()));
    }

    public Font2 getItalicFont() {
        return new FontWrapper(Font.getFont(font.getFace(), 2, font.getSize()));
    }

    public Font2 getUnderlinedFont() {
        return new FontWrapper(Font.getFont(font.getFace(), 4, font.getSize()));
    }
}
