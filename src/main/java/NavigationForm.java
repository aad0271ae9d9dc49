/**
 * An ActionMenu whose soft keys follow softKeyMode. In SOFTKEY_CLOSE mode both keys enqueue the
 * same dispatcher event, the left label is "Quit" and the right one empty; any other mode calls
 * the handler's onLeftKey or onRightKey and takes labels from it, falling back to the superclass
 * labels when no handler was given, as with the protected constructor. Key presses in that mode
 * need a handler. Showing the form also plays alert 5.
 */
public class NavigationForm extends ActionMenu {

	private int softKeyMode;

	public static final int SOFTKEY_NORMAL = 0;
	public static final int SOFTKEY_CLOSE = 1;

	private SoftKeyHandler handler;

	public NavigationForm( final SoftKeyHandler handler, final String message, final String title,
			final int style, final int softKeyMode ) {
		super( message, title, style );

		this.handler = handler;
		this.softKeyMode = softKeyMode;
	}

	public NavigationForm( final SoftKeyHandler handler, final String message, final String title ) {
		this( handler, message, title, -1, SOFTKEY_NORMAL );
	}

	protected NavigationForm( final String message, final String title ) {
		this( null, message, title, -1, SOFTKEY_NORMAL );
	}

	public void showNotify() {
		super.showNotify();
		Settings.playAlert( 5, -1 );
	}

	protected void onPositive() {
		switch ( this.softKeyMode ) {
		default:
			this.handler.onLeftKey();
			break;
		case SOFTKEY_CLOSE:
			EventDispatcher.enqueue( AppEvent.emptyEvent15() );
		}
	}

	protected void onNegative() {
		switch ( this.softKeyMode ) {
		default:
			this.handler.onRightKey();
			break;
		case SOFTKEY_CLOSE:
			EventDispatcher.enqueue( AppEvent.emptyEvent15() );
		}
	}

	public String getLeftLabel() {
		switch ( this.softKeyMode ) {
		default:
			return this.handler == null ? super.getLeftLabel() : this.handler.leftLabel();
		case SOFTKEY_CLOSE:
			return "Quit";
		}
	}

	public String getRightLabel() {
		switch ( this.softKeyMode ) {
		default:
			return this.handler == null ? super.getRightLabel() : this.handler.rightLabel();
		case SOFTKEY_CLOSE:
			return "";
		}
	}
}
