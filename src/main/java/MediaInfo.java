/**
 * Exposes a media item's title, subtitle, image, index and screen position.
 */
public interface MediaInfo {
	public String getTitle2();
	public String getSubtitle();
	public PixelImage getImage();
	
	public int getIndex();
	public int getX();
	public int getY();
}
