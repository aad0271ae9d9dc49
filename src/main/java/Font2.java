/**
 * Platform font: metrics and derived styles, implemented by FontWrapper.
 */
public interface Font2 {

    public int getHeight();

    public Font2 deriveFont(int face, int style, int size);

    public int stringWidth(String s);

    public int charWidth(char ch);

    /**
     * Width of count chars of s from offset; wrapping and clipping measure partial strings.
     */
    public int substringWidth(String s, int offset, int count);

    /**
     * Returns the platform's own font object.
     */
    public Object getNativeFont();

    public int getStyle();

    public int getSize();

    public int getBaselinePosition();

    public Font2 getBoldFont();

    public Font2 getItalicFont();

    public Font2 getUnderlinedFont();
}
