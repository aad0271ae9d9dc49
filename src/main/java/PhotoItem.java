/**
 * Holds one photo: its raw bytes, the image decoded from them, a caption, album and photo ids, and
 * a key built as album id, ".", photo id, ".". paint records the position it was drawn at,
 * readable through getDrawX and getDrawY, and frames the image with two outlines while selected.
 * Focus sets the selected flag and showing clears it, each followed by screen command 2; isFocused
 * reports that flag. Both width and height report the banner height, and the index is only what
 * setIndex stored.
 */
public class PhotoItem extends ListItem {
	private PixelImage image;
	private String text;
	private int albumId;
	private int photoId;
	private String key;
	private boolean selected;
	private int drawY;
	private int drawX;
	private byte[] data;
	private int index;

	public PhotoItem( final int albumId, final int photoId, final byte[] imageData,
			final String text ) {
		super();
		this.albumId = albumId;
		this.photoId = photoId;
		this.text = text;
		this.data = imageData;
		this.key = String.valueOf( albumId ) + "." + String.valueOf( photoId ) + ".";
		this.image = AppServices.decodeImage( imageData );
	}

	public byte[] getData() {
		return this.data;
	}

	public int getAlbumId() {
		return this.albumId;
	}

	public int getPhotoId() {
		return this.photoId;
	}

	public String getText() {
		return this.text;
	}

	public void paint( final Painter g, final int x, final int y, final boolean focused ) {
		this.drawX = x;
		this.drawY = y;
		if ( this.selected ) {
			g.setColor( ThemeManager.getScrollColor() );
			g.drawRoundRect( x - 1 - 2, y - 1 - 2, ThemeManager.getBannerSpan() + 2 + 1 + 1 + 1,
					ThemeManager.getBannerSpan() + 2 + 1 + 1 + 1, 1 + 1, 1 + 1 );
			g.drawRoundRect( x - 2, y - 2, ThemeManager.getBannerSpan() + 1 + 1 + 1,
					ThemeManager.getBannerSpan() + 1 + 1 + 1, 0, 0 );
		}

		g.drawImage( this.image, x, y, Painter.LEFT | Painter.TOP );
	}

	public int computeHeight() {
		return ThemeManager.getBannerHeight();
	}

	public int getWidth() {
		return ThemeManager.getBannerHeight();
	}

	public boolean isFocused() {
		return this.selected;
	}

	public void setSelected( final boolean selected ) {
		this.selected = selected;
	}

	@Override
	public void onFocus() {
		super.onFocus();
		this.setSelected( true );
		AppServices.getScreen().sendCommand( 2 );
	}

	@Override
	public void onShow() {
		super.onShow();
		this.setSelected( false );
		AppServices.getScreen().sendCommand( 2 );
	}

	public String getKey() {
		return this.key;
	}

	public int getDrawY() {
		return this.drawY;
	}

	public int getDrawX() {
		return this.drawX;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex( final int index ) {
		this.index = index;
	}

	@Override
	public boolean isTappable() {
		return true;
	}
}
