/**
 * Custom field that displays details about a friend
 */
public class ChatRow extends ListItem {
	/**
	 * Vertical offset of the trailing count icon: 2 plus half of how much the unfocused font is
	 * taller than the icon span; for span 16 and font height 20 this is 2 + (4 >> 1) = 4, and just
	 * 2 when the font is not taller.
	 */
	private static final int ICON_SPACE = 2 + ( ( Math.max( ThemeManager.getIconSpan(),
			ThemeManager.pickStyle( false ).getHeight() ) - ThemeManager.getIconSpan() ) >> 1 );

	protected int iconX;

	private RoomInfo friend;

	private int centerY;

	private int textYNoIcon;
	private int textYWithIcon;

	public ChatRow( final RoomInfo friend ) {
		super();
		this.iconX = 2;
		this.friend = friend;
	}

	@Override
	public void paint( final Painter painter, final int width, final int height,
			final boolean focused ) {
		if ( focused ) {
			this.drawFrame( painter, 0, 0, width, height );
		}

		final int a = this.iconX;
		final int size = this.getIconSize();
		final int right = width - ( 1 * 2 );

		ThemeManager.drawIcon( painter, this.friend.getTimeout(), a + size, this.centerY,
				Painter.RIGHT | Painter.VCENTER );

		final int b = a + ( size + 2 );

		final int c = this.friend.getCount();

		final int x;

		// With a count icon, the name stops size + 2 short of the right edge to leave it room.
		if ( c != -1 ) {
			x = right - ( size + 2 );
		} else
			x = right;

		painter.setColor( this.friend.getX2() );

		final int x2;
		if ( focused ) {
			x2 = StringUtil.drawClipped( painter, this.friend.getOwner(), b, this.textYWithIcon, x,
					ThemeManager.pickStyle( focused ), Painter.TOP | Painter.LEFT );
		} else {
			x2 = StringUtil.drawClipped( painter, this.friend.getOwner(), b, this.textYNoIcon, x,
					ThemeManager.pickStyle( focused ), Painter.TOP | Painter.LEFT );
		}

		// Placed right after the clipped name, using the end x that drawClipped returns.
		ThemeManager.drawIcon( painter, c, x2 + 2, ChatRow.ICON_SPACE, Painter.TOP | Painter.LEFT );
	}

	@Override
	public void onFocus() {
		super.onFocus();
		// Routes the parent's menu commands to this row's friend while it has focus.
		this.parent.setCommandListener( this.friend );
	}

	@Override
	public void onResize( final int w, final int h ) {
		this.friend.handleCommand( "Chat" );
	}

	@Override
	public boolean isTappable() {
		return true;
	}

	@Override
	public int computeHeight() {
		// Must run before paint, which reads centerY and both text offsets; for icon span 16 and
		// bold height 18 the row is 2 + 18 + 2 = 22 high, centerY 11, textYWithIcon 11 - 9 = 2.
		this.itemHeight = 0
				+ ( 1 * 2 )
				+ Math.max( ThemeManager.getIconSpan(),
						ThemeManager.pickStyle( true ).getHeight() ) + ( 1 * 2 );
		this.centerY = this.itemHeight >> 1;
		this.textYWithIcon = this.centerY - ( ThemeManager.pickStyle( true ).getHeight() >> 1 );
		this.textYNoIcon = this.centerY - ( ThemeManager.pickStyle( false ).getHeight() >> 1 );
		return this.itemHeight;
	}

	public RoomInfo getFriend() {
		return this.friend;
	}

	public boolean isInteractive() {
		return true;
	}
}
