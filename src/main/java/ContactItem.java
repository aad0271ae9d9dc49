/**
 * List field for displaying a contact, with an optional avatar drawn when
 * focused.
 */
public class ContactItem extends ListItem {

	/**
	 * Left inset for the content, from percentOf applied to the screen width and 5; set through
	 * setContentX in the constructor.
	 */
	private static final int SCREEN_MARGIN = StringUtil.percentOf( DisplayBase2.screenWidth, 5 );

	private static final Font2 nameFont = ThemeManager.smallStyle;
	private static Font2 smallFontBold = ThemeManager.pickStyle( true );
	private static Font2 smallFont = ThemeManager.pickStyle( false );
	private static int iconSize = ThemeManager.avatarSize - 1;

	/**
	 * Row offsets shared by every instance; -1 marks them unset, and the first computeHeight fills
	 * them all, so every later item reuses that first layout.
	 */
	private static int iconY = -1;

	private static int nameY = -1;
	private static int smallNameY = -1;
	private static int iconRowY;
	private static int smallIconRowY;
	private static int detailY;

	private int clipHeight;
	private RoomInfo contact;
	private int contentX;
	/**
	 * Height of the expanded, focused layout; -1 until computed, and reset again by resetHeight.
	 */
	private int cachedHeight = -1;
	/**
	 * First wrapped line of the contact's label, drawn as the detail line when focused.
	 */
	private TextLine avatar;

	private CommandTarget listener;

	public ContactItem( final RoomInfo contact ) {
		this.contact = contact;
		this.listener = contact;

		this.setContentX( ContactItem.SCREEN_MARGIN );

		this.loadAvatar();
	}

	public void paint( final Painter painter, final int width, final int height,
			final boolean focused ) {
		int x = this.contentX;

		int x2 = width - 4;

		final int size = this.getIconSize();

		final int subX = size + 2;

		if ( focused ) {

			this.drawFrame( painter, 0, 0, width, height );

			// Avatar column at the right: x2 moves left by avatarSize, then by 2 more as a gap;
			// without an image an empty outline is drawn in its place.
			if ( DeviceInfo.isShowPics() ) {
				x2 -= ThemeManager.avatarSize;

				final PixelImage avatar = this.contact.getSecondary();
				if ( avatar == null ) {
					painter.setColor( ThemeManager.getTextColorCopy() );
					painter.drawRect( x2, ContactItem.iconY, ContactItem.iconSize,
							ContactItem.iconSize );
				} else {
					painter.drawImage( avatar, x2, ContactItem.iconY, Painter.TOP | Painter.LEFT );

					final int status = this.contact.getX();
					// Status icon overlaid on the avatar's bottom-right corner, inset by one pixel
					// beyond the icon size.
					if ( status != -1 ) {
						ThemeManager.drawIcon( painter, status, x2 + avatar.getWidth() - size - 1,
								ContactItem.iconY + avatar.getHeight() - size - 1, Painter.TOP | Painter.LEFT );
					}
				}

				x2 -= ( 1 * 2 );
			}
		}

		// Right edge for the name row
		final int xOffset = x2;

		final int messageCount = this.contact.getLimit();
		final int secretCount = StringUtil.iconIdOf( this.contact.getY() );
		final int unreadCount = this.contact.getCount();

		painter.setColor( ThemeManager.getDisabledColor() );

		if ( focused ) {
			// A leading icon shifts the name right by size + 2.
			if ( messageCount != -1 ) {
				ThemeManager.drawIcon( painter, messageCount, x, ContactItem.iconRowY,
						Painter.TOP | Painter.LEFT );
				x += subX;
			}

			// The focused name is clipped subX short of the right edge; drawClipped returns where
			// the text ended, which places the secret icon.
			int subXOffset = StringUtil.drawClipped( painter, this.contact.getOwner(), x,
					ContactItem.nameY, xOffset - subX, ContactItem.smallFontBold, Painter.TOP
							| Painter.LEFT );

			if ( secretCount != -1 ) {
				subXOffset += ( 1 * 2 );
				ThemeManager.drawIcon( painter, secretCount, subXOffset, ContactItem.iconRowY,
						Painter.TOP | Painter.LEFT );
			}

			if ( unreadCount != -1 ) {
				ThemeManager.drawIcon( painter, unreadCount, xOffset, ContactItem.iconRowY,
						Painter.TOP | Painter.RIGHT );
			}

			painter.setColor( ThemeManager.getDimColor() );

			// The detail line spans from x to x2, clipped with the height computed in
			// computeHeight.
			StringUtil.drawTextLine( painter, this.avatar, x, ContactItem.detailY,
					this.clipHeight, x + ( x2 - x ) );
		} else {
			if ( messageCount != -1 ) {
				ThemeManager.drawIcon( painter, messageCount, x, ContactItem.smallIconRowY,
						Painter.TOP | Painter.LEFT );
				x += subX;
			}

			int subXOffset = StringUtil.drawClipped( painter, this.contact.getOwner(), x,
					ContactItem.smallNameY, x2, ContactItem.smallFont, Painter.TOP | Painter.LEFT );

			if ( secretCount != -1 ) {
				subXOffset += ( 1 * 2 );
				ThemeManager.drawIcon( painter, secretCount, subXOffset, ContactItem.smallIconRowY,
						Painter.TOP | Painter.LEFT );
			}

			if ( unreadCount != -1 ) {
				ThemeManager.drawIcon( painter, unreadCount, xOffset, ContactItem.smallIconRowY,
						Painter.TOP | Painter.RIGHT );
			}
		}
	}

	public int computeHeight() {
		final int iconHeight = ThemeManager.getIconSpan();
		final int boldHeight = ContactItem.smallFontBold.getHeight();
		final int smallHeight = ContactItem.smallFont.getHeight();
		final int boldBlockHeight = Math.max( boldHeight, iconHeight );
		final int smallBlockHeight = Math.max( smallHeight, iconHeight );

		this.itemHeight = 0 + ( 1 * 2 ) + smallBlockHeight + ( 1 * 2 );
		this.cachedHeight = 0 + ( 1 * 2 );
		this.cachedHeight += Math.max( ThemeManager.avatarSize, boldBlockHeight + ( 1 * 2 )
				+ this.avatar.getHeight() );
		this.cachedHeight += ( 1 * 2 );

		// Only the first call sets the shared offsets; with the numbers above iconY = (44 - 40) >>
		// 1 = 2, nameY 2, iconRowY 2 + (2 >> 1) = 3 and detailY 2 + 18 + 2 = 22.
		if ( ContactItem.iconY == -1 ) {
			ContactItem.iconY = ( this.cachedHeight - ThemeManager.avatarSize ) >> 1;

			ContactItem.smallNameY = 0 + ( 1 * 2 ) + ( ( smallBlockHeight - smallHeight ) >> 1 );
			ContactItem.nameY = 0 + ( 1 * 2 ) + ( ( boldBlockHeight - boldHeight ) >> 1 );
			ContactItem.smallIconRowY = 0 + ( 1 * 2 ) + ( ( smallBlockHeight - iconHeight ) >> 1 );
			ContactItem.iconRowY = 0 + ( 1 * 2 ) + ( ( boldBlockHeight - iconHeight ) >> 1 );
			ContactItem.detailY = ContactItem.nameY + boldHeight + ( 1 * 2 );
		}

		this.clipHeight = ContactItem.detailY - this.avatar.getBaseline();
		return this.itemHeight;
	}

	@Override
	protected final void resetHeight() {
		super.resetHeight();
		// Also drops the expanded height so getDisplayHeight recomputes it.
		this.cachedHeight = -1;
	}

	public int getDisplayHeight() {
		// Lazily computes both heights on first use.
		if ( this.cachedHeight == -1 ) {
			this.computeHeight();
		}

		return this.cachedHeight;
	}

	public void onClick() {
		if ( this.contact instanceof ChatRoom2 ) {
			( (ChatRoom2) this.contact ).clearStatus();
		}

		this.contact.getImage();
	}

	@Override
	public void onFocus() {
		super.onFocus();
		this.parent.setCommandListener( this.listener );
		// Grows the row from its collapsed height to the expanded one when focus arrives; onShow
		// shifts it back the other way.
		this.parent.shiftItem( this, this.getHeight(), this.getDisplayHeight() );
	}

	@Override
	public void onShow() {
		super.onShow();
		this.parent.shiftItem( this, this.getDisplayHeight(), this.getHeight() );
	}

	public void loadAvatar() {
		this.avatar = TextLine.wrapTextWidth( this.contact.getLabel(), ContactItem.nameFont, 0,
				false, true )[ 0 ];
		// computeHeight reads this line's height and baseline, so layout follows the new line.
		this.relayout();
	}

	public boolean isMenuOpen() {
		return true;
	}

	public void setContentX( final int x ) {
		this.contentX = x;
	}

	public boolean isTappable() {
		return true;
	}

	public void onResize( final int w, final int h ) {
		// A resize sends the "Chat" command to the contact.
		this.contact.handleCommand( "Chat" );
	}

	public RoomInfo getContact() {
		return this.contact;
	}

	public boolean isInteractive() {
		return true;
	}

	public ItemList getMenu() {
		final ItemList menu = new ItemList();

		menu.addItem( "Chat" );

		// Profile and photo entries appear only for contacts reporting isHidden.
		if ( this.contact.isHidden() ) {
			menu.addSeparator();
			menu.addItem( "View Profile" );
			menu.addItem( "View Photos" );
		}

		menu.addSeparator();
		menu.addItem( "Add Friend" );

		// The remove, rename, move and again entries appear only when the contact is not visible.
		if ( !this.contact.isVisible() ) {
			menu.addItem( "Remove Friend" );
			menu.addItem( "Rename Friend" );

			// Move additionally needs the contact to not be ready.
			if ( !this.contact.isReady() ) menu.addItem( "Move Friend" );

			menu.addItem( "Add Again" );
		}

		return menu;
	}

	@Override
	public boolean hasMenu() {
		return true;
	}

}
