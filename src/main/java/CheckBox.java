/**
 * Check box list item with a label.
 */
public class CheckBox extends TextItem implements CommandTarget {

	private boolean checked;
	private CheckListener listener;
	private Object userData;

	public CheckBox( final String message ) {
		this( message, null );
	}

	public CheckBox( final String message, final Object data ) {
		super( message, -1 );
		this.userData = data;

		addMenuLabel( "Select" );
	}

	public void paint( final Painter painter, final int width, final int height,
			final boolean focused ) {
		if ( focused ) {
			this.drawFrame( painter, 0, 0, width, height );
		}

		final int size = this.getIconSize();
		final int a = 0 + ( 1 * 2 );
		final int boxX = a;
		// The box starts 2 in and is centered on centerY, which computeHeight sets, so
		// computeHeight must run before painting.
		final int boxY = this.centerY - ( size >> 1 );

		// Three passes: a filled square, an inner outline offset by one, then the outer outline.
		painter.setColor( ThemeManager.getBaseColor() );
		painter.fillRect( boxX, boxY, size, size );

		painter.setColor( ThemeManager.getLinkColor() );
		painter.drawRect( boxX + 1, boxY + 1, size - 1, size - 1 );

		painter.setColor( ThemeManager.getTextColorCopy() );
		painter.drawRect( boxX, boxY, size, size );

		// Icon 16 is drawn inside the box only while checked.
		if ( this.checked ) {
			ThemeManager.drawIcon( painter, 16, boxX + 1, this.centerY,
					Painter.LEFT | Painter.VCENTER );
		}

		final int b = boxX + ( size + 2 );

		if ( focused )
			painter.setColor( ThemeManager.getDimColor() );
		else
			painter.setColor( ThemeManager.getDisabledColor() );
		painter.setFont( ThemeManager.smallStyleAlt );
		painter.drawString( this.text, b, this.centerY - ( ThemeManager.smallStyle.getHeight() >> 1 ),
				Painter.TOP | Painter.LEFT );
	}

	public void setChecked( final boolean value ) {
		// Skips the repaint when the state is unchanged.
		if ( this.checked == value ) return;

		this.checked = value;
		this.repaint();
	}

	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void onFocus() {
		super.onFocus();
		this.parent.setCommandListener( this );
	}

	public void handleCommand( final String command ) {
		// Select toggles the box; any other command goes to the parent when it is a CommandTarget
		// and is dropped otherwise.
		if ( command == "Select" ) {
			this.onSelect();
		} else {
			if ( this.parent instanceof CommandTarget ) {
				( (CommandTarget) this.parent ).handleCommand( command );
			}
		}
	}

	public void onSelect() {
		// Toggles first so the listener receives the new state together with the data given to the
		// constructor.
		this.setChecked( !this.checked );

		if ( this.listener != null ) {
			this.listener.onChecked( this, this.checked, this.userData );
		}
	}

	@Override
	protected int computeHeight() {
		// Height is 2 + small font height + 2, e.g. 4 + 14 = 18 with centerY 9.
		this.itemHeight = 0 + ( 1 * 2 ) + ThemeManager.smallStyle.getHeight() + ( 1 * 2 );
		this.centerY = this.itemHeight >> 1;
		return this.itemHeight;
	}
}
