/**
 * A list item drawn as a rounded box with its text centered on the screen's half width; choosing
 * it while enabled, by select or menu command, calls the listener's onItemAction with the button,
 * whatever the command string. computeHeight must run before painting, since it sizes the box from
 * the text: with text width 60 and font height 16, boxWidth = 12 + 60 = 72, boxHeight = 6 + 16 =
 * 22, width 78, textX = halfWidth - 39, and item height 22 + 8 = 30. A new caption changes the
 * size only on the next computeHeight. Focus adds an outer outline in the icon color.
 */
public class TextButton extends LabelItem implements CommandTarget {

	protected ItemListener listener;

	protected int boxHeight;
	protected int boxWidth;

	protected int textX;

	protected static final Font2 font = ThemeManager.plainStyle;

	public TextButton( final String message, final ItemListener listener ) {
		super();
		this.text = message;
		this.listener = listener;

		addMenuLabel( message );
	}

	public void paint( final Painter painter, final int width, final int height,
			final boolean focused ) {

		painter.setColor( ThemeManager.getListItemColor( this ) );
		StringUtil.fillRoundRect( painter, this.textX + 2 + 1, 4, this.boxWidth,
				this.boxHeight, 2 );

		if ( this.text != null ) {
			painter.setFont( TextButton.font );
			painter.setColor( ThemeManager.getListItemTextColor( this ) );
			painter.drawString( this.text, DisplayBase2.halfWidth, 6 + 1, Painter.TOP
					| Painter.HCENTER );
		}

		if ( focused ) {
			painter.setColor( ThemeManager.getListItemIconColor( this ) );
			StringUtil.drawRoundRect( painter, this.textX + 2 - 1, 2, this.boxWidth + 1 + 1 + 1,
					this.boxHeight + 1 + 1 + 1, 2 );
		}
		else
			painter.setColor( ThemeManager.getTextColorCopy() );

		StringUtil.drawRoundRect( painter, this.textX + 2, 3, this.boxWidth + 1, this.boxHeight + 1,
				2 );
	}

	@Override
	public void onFocus() {
		super.onFocus();
		this.parent.setCommandListener( this );
	}

	public void handleCommand( final String command ) {
		if ( this.isEnabled() ) {
			this.listener.onItemAction( this );
		}
	}

	public void onSelect() {
		if ( this.isEnabled() ) {
			this.handleCommand( this.text );
		}
	}

	@Override
	public int computeHeight() {
		this.boxWidth = 3 + 3 + TextButton.font.stringWidth( this.text ) + 3 + 3;
		this.boxHeight = 2 + 1 + TextButton.font.getHeight() + 1 + 2;

		this.width = 3 + this.boxWidth + 1 + 2;
		this.centerText();
		return this.itemHeight = 4 + this.boxHeight + 1 + 3;
	}

	public void setListener( final ItemListener listener ) {
		this.listener = listener;
	}

	/**
	 * Replaces the text drawn on the button; the menu label given to the constructor stays.
	 */
	public void setCaption( final String caption ) {
		this.text = caption;
	}

	public boolean isTappable() {
		return true;
	}

	protected void centerText() {
		this.textX = DisplayBase2.halfWidth - ( this.width >> 1 );
	}
}
