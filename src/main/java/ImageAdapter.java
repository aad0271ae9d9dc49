/*
 * Wraps an LCDUI Image as a PixelImage and also serves as a factory: decode, createFromPixels,
 * crop and createBlank each build a fresh ImageAdapter and set its private img field directly. An
 * instance made with the no-argument constructor holds no image until a factory fills it.
 */
import javax.microedition.lcdui.Image;

public class ImageAdapter implements PixelImage {
	private Image img;

	public ImageAdapter() {

	}

	public ImageAdapter(byte[] data, int offset, int length) {
		img = Image.createImage(data, offset, length);
	}

	public int getHeight() {
		return img.getHeight();
	}

	public int getWidth() {
		return img.getWidth();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
					   int height) {
		img.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	public Object getNativeImage() {
		return img;
	}

	public PixelImage decode(byte[] data) {
		return new ImageAdapter(data, 0, data.length);
	}

	public PixelImage createFromPixels(int[] rgbData, int width, int height, boolean processAlpha) {
		ImageAdapter newImg = new ImageAdapter();

		newImg.img = Image.createRGBImage(rgbData, width, height, processAlpha);

		return newImg;
	}

	/**
	 * The type argument is passed as the MIDP transform applied to the cut region.
	 */
	public PixelImage crop(PixelImage _img, int x, int y, int width, int height,
						   int type) {
		Image original = (Image) _img.getNativeImage();
		ImageAdapter newImg = new ImageAdapter();

		newImg.img = Image.createImage(original, x, y, width, height, type);

		return newImg;
	}

	public PixelImage scale(PixelImage image, int width, int height) {
		return image;
	}

	/**
	 * Image.createImage(width, height) makes a mutable image, which getPainter needs, since MIDP
	 * getGraphics throws IllegalStateException on immutable images.
	 */
	public PixelImage createBlank(int width, int height) {
		ImageAdapter newImg = new ImageAdapter();

		newImg.img = Image.createImage(width, height);

		return newImg;
	}

	public Painter getPainter() {
		return new GraphicsAdapter(img.getGraphics());
	}

	public byte[] toBytes() {
		return PngEncoder.encode(this);
	}
}
