/*
 * Implements the Painter drawing interface on a MIDP Graphics object, so drawing code written
 * against Painter, Font2 and PixelImage can render to a screen or a mutable image. Most methods
 * forward directly, and wrapped fonts and images are unwrapped by casting their native object to
 * the LCDUI Font or Image type. Translation and clip changes stay on the shared Graphics between
 * calls, so callers must restore what they change.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsAdapter implements Painter {
	private Graphics g;

	public GraphicsAdapter(Graphics g) {
		this.g = g;
	}

	public int getTranslateX() {
		return g.getTranslateX();
	}

	public int getTranslateY() {
		return g.getTranslateY();
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public void setColor(int c) {
		g.setColor(c);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	/**
	 * The Font2 must wrap an LCDUI Font, otherwise the cast throws ClassCastException.
	 */
	public void setFont(Font2 f) {
		g.setFont((Font)f.getNativeFont());
	}

	public void drawString(String str, int x, int y, int pos) {
		g.drawString(str, x, y, pos);
	}

	public void drawLine(int startX, int startY, int endX, int endY) {
		g.drawLine(startX, startY, endX, endY);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawImage(PixelImage img, int x, int y, int anchor) {
		g.drawImage((Image)img.getNativeImage(), x, y, anchor);
	}

	public Font2 getFont() {
		return new FontWrapper(g.getFont());
	}

	public void setColor(int red, int green, int blue) {
		g.setColor(red, green, blue);
	}

	public void drawChar(char ch, int x, int y, int pos) {
		g.drawChar(ch, x, y, pos);
	}

	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	public void drawImageRegion(PixelImage image, int srcX, int srcY, int width, int height, int transform, int destX, int destY,
			int anchor) {
		g.drawRegion(
				(Image) image.getNativeImage(),
				srcX, srcY, width, height,
				transform, destX, destY,
				anchor);
	}

	/**
	 * Clips to the span from x to x plus maxWidth while keeping the current vertical clip, draws,
	 * then restores the saved clip x and width, so text longer than maxWidth is cut off rather
	 * than wrapped.
	 */
	public void drawText(String str, int x, int y, int pos, int maxWidth) {
		int clipX = g.getClipX();
		int clipW = g.getClipWidth();
		g.setClip(x, g.getClipY(), maxWidth, g.getClipHeight());
		g.drawString(str, x, y, pos);
		g.setClip(clipX, g.getClipY(), clipW, g.getClipHeight());
	}

	public void resetTranslation() {
		// Translating by the negated current offset brings the origin back to zero, e.g. an offset
		// of (10, 20) is undone by translate(-10, -20).
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	public void resetClip() {
		// Uses the screen size held statically in DisplayBase2, so it covers the display only once
		// those fields are set.
		setClip(0, 0, DisplayBase2.screenWidth, DisplayBase2.screenHeight);
	}

	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public void intersectClip(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public void excludeClip(int x, int y, int width, int height) {
		setClip(x, y, width, height);
	}
}
