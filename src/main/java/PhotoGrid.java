/*
 * Draws a set of photo items as a wrapping grid whose column count and gap come from the screen
 * width; both are static, so the last grid built sets them for all.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Custom field that displays photos
 */
public class PhotoGrid extends ListItem {

	private static int cellGap;
	private static int columns;

	private Hashtable photos;

	public PhotoGrid( final Hashtable photos ) {
		super();
		this.photos = photos;
		this.computeLayout( DisplayBase2.screenWidth );
	}

	private void computeLayout( final int width ) {
		// With width 240 and banner span 48: columns = 240 / 52 = 4, gap = (240 - 192) / 4 = 12.
		PhotoGrid.columns = width
				/ ( ( 1 * 2 ) + ThemeManager.getBannerSpan() + ( 1 * 2 ) );
		PhotoGrid.cellGap = ( width - ( ThemeManager.getBannerSpan() * PhotoGrid.columns ) )
				/ PhotoGrid.columns;
	}

	public void paint( final Painter g, final int offsetX, final int offsetY,
			final boolean focused ) {
		final Enumeration elements = this.photos.elements();

		int index = 0;
		int xpos = PhotoGrid.cellGap;
		int ypos = PhotoGrid.cellGap;
		while ( elements.hasMoreElements() ) {
			final PhotoItem item = (PhotoItem) elements.nextElement();
			item.paint( g, xpos, ypos, focused );

			xpos += ThemeManager.getBannerSpan() + PhotoGrid.cellGap;
			index = index + 1;
			if ( index >= PhotoGrid.columns ) {
				index = 0;
				xpos = PhotoGrid.cellGap;
				ypos += ThemeManager.getBannerHeight() + PhotoGrid.cellGap;
			}
		}
	}

	public int computeHeight() {
		// Gap plus one gap and one banner height per photo: three photos with gap 12 and height 48
		// give 12 + 36 + 144 = 192.
		return PhotoGrid.cellGap + ( PhotoGrid.cellGap * this.photos.size() )
				+ ( ThemeManager.getBannerHeight() * this.photos.size() );
	}

}
