/**
 * Platform image with pixel access.
 */
public interface PixelImage {

    /**
     * The image height, in pixels
     */
    public int getHeight();

    /**
     * The image width, in pixels
     */
    public int getWidth();

    /**
     * Copies pixel data into the given array
     */
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y,
                                   int width, int height);

    /**
     * Decode an image from a byte array
     */
    public PixelImage decode(byte[] data);

    /**
     * Create an image from a pixel map
     */
    public PixelImage createFromPixels(int[] pixels, int width, int height, boolean allowDitheringAndAlpha);

    /**
     * Returns the platform's own image object.
     */
    public Object getNativeImage();

    /**
     * Scale an image to new dimensions
     */
    public PixelImage scale(PixelImage src, int width, int height);

    /**
     * Crop a region of an image
     */
    public PixelImage crop(PixelImage srcImage, int srcX, int srcY, int srcWidth, int srcHeight, int encoding);

    /**
     * Create an empty image of the given dimensions
     */
    public PixelImage createBlank(int width, int height);

    /**
     * Returns the painter for this image.
     */
    public Painter getPainter();

    /**
     * Returns the image data as bytes.
     */
    public byte[] toBytes();
}
