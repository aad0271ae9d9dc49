/**
 * Receives an image once it has been loaded.
 */
public interface ImageCallback {
    void onImageLoaded(PixelImage pixelImage);
}
