/*
 * Shows a live camera viewfinder and turns one snapshot into a preview, or returns to the screen
 * it was attached from. attach picks the first capture locator that yields a player, realizes and
 * starts it, and hands the player and its video control to the screen layer. Taps, keys and queued
 * commands all end in capturePhoto or goBack; the finished flag lets only the first of them act,
 * and both release the player through close. The controller made in the constructor drives the run
 * and shouldRun ticks.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen extends ListScreen2 implements Attachable, DialogListener,
		Tickable {
	private Player player;
	private VideoControl videoControl;

	private ResponseListener callback;

	private static final Command okCommand = new Command( "Ok", Command.OK, 0 );
	private static final Command backCommand = new Command( "Back", Command.BACK, 1 );

	private boolean finished;

	private NavigableScreen timer;
	private int captureCount;

	public CameraScreen() {
		super();
		// Controller built once per screen; attach reuses it for attachPlayer and showDialog, and
		// run updates its selection on each tick.
		this.timer = AppServices.getScreen().createController( this );
	}

	@Override
	public void attach( final ListScreen2 parentScreen, final ResponseListener callback ) {
		this.parentScreen = parentScreen;
		this.callback = callback;
		this.captureCount = 0;
		this.finished = false;

		AppServices.releaseMedia();

		try {
			final String[] locators = AppServices.getPlatform().getSupportedFormats();

			// Stops at the first locator that yields a player; a failing locator is swallowed so
			// the next one is tried.
			for ( int i = 0; this.player == null && i < locators.length; ++i ) {
				try {
					this.player = Manager.createPlayer( "capture://" + locators[ i ] );
				} catch ( final Throwable t ) {
				}
			}

			if ( this.player == null ) {
				this
						.showError( "Your phone is not able to take pictures in Chatter. You can take a picture before starting Chatter, save it and send it as a file instead." );
				return;
			}

			// Polls every 100 ms until the player reports REALIZED before going on, since
			// getControl is only allowed on a realized player.
			this.player.realize();
			while ( player.getState() != Player.REALIZED )
				StringUtil.sleep( 100 );

			this.player.start();
			this.videoControl = (VideoControl) this.player
					.getControl( "javax.microedition.media.control.VideoControl" );

			AppServices.getScreen().attachPlayer( this.timer, this.player, this.videoControl );

			this.videoControl.setVisible( true );

			AppServices.getScreen().showDialog( this.timer, null );
		} catch ( final Exception e ) {
			this.showError( "Your camera had an error: " + e.getMessage() );
		}
	}

	private void showError( final String string ) {
		// Returns to the parent first, which releases the player, then shows the message over it.
		this.goBack();
		ListScreen2.showMessage( "Chatter", string );
	}

	@Override
	public void paintLayers( final Painter painter, final int layer ) {
		AppServices.getPlatform().renderScreen( this, painter );
	}

	@Override
	public void onDragEvent( final int x1, final int y1, final int x2, final int y2 ) {
		// Uses only the drag's end point, treating it as a tap there.
		this.handleSoftKeyPress( x2, y2 );
	}

	@Override
	public void handleSoftKeyPress( final int x, final int y ) {
		// Touch has bottom bar
		if ( y >= ListScreen2.bottomBarY ) {
			// Bottom-bar taps split at the half width: left captures, right goes back, and a tap
			// exactly on halfWidth does nothing; taps above the bar capture.
			if ( x < DisplayBase2.halfWidth ) {
				this.capturePhoto();
			} else if ( x > DisplayBase2.halfWidth ) {
				this.goBack();
			}
		} else {
			this.capturePhoto();
		}
	}

	@Override
	public void handleKeyPress( final int x, final int y ) {
		this.handleKeyEvent( x, y );
	}

	@Override
	public void handleKeyEvent( final int x, final int y ) {
		if ( AppServices.getPlatform().isBackKey( x, y ) ) {
			this.goBack();
		} else if ( AppServices.getPlatform().isSelectKey( x, y ) ) {
			this.capturePhoto();
		}
	}

	private void capturePhoto() {
		if ( this.finished ) return;
		this.finished = true;
		byte[] bytes = null;

		try {
			bytes = this.videoControl.getSnapshot( AppServices.getAppHost().getSnapshotEncoding() );
		} catch ( final Throwable t ) {
		}

		if ( bytes == null || bytes.length == 0 ) {
			// Cleared so the goBack inside showError is not blocked by the flag just set; that
			// goBack closes the player and returns to the parent.
			this.finished = false;
			this.showError( "Unable to capture photo." );
			return;
		}

		// The player is released before the preview opens; the callback goes to the preview
		// instead of being completed here.
		this.close();
		AppServices.clearCamera();

		final PreviewScreen screen = new PreviewScreen( bytes, this.parentScreen, this.callback );
		screen.showScreen();
	}

	@Override
	public void deallocate() {
		this.close();
	}

	private void close() {
		if ( this.player != null ) {
			// Each release step has its own try so a failure in stop still lets deallocate and
			// close run.
			try {
				this.player.stop();
			} catch ( final Throwable t ) {
			}
			try {
				this.player.deallocate();
			} catch ( final Throwable t ) {
			}
			try {
				this.player.close();
			} catch ( final Throwable t ) {
			}
		}

		// Also reached when attach failed before videoControl was set; the null dereference is
		// caught here.
		try {
			this.videoControl.setVisible( false );
		} catch ( final Throwable t ) {
		}

		this.player = null;
		this.videoControl = null;
	}

	public void goBack() {
		if ( this.finished ) return;

		this.finished = true;
		this.close();

		AppServices.getScreen().showScreen( this.parentScreen );
		this.callback.onDone();
		AppServices.clearCamera();
	}

	public void commandAction( final Command c, final Displayable arg1 ) {
		// Queue the command for handling on the event thread
		EventDispatcher.enqueue( AppEvent.commandEvent( this, c ) );
	}

	public void onCommand( final Command command ) {
		if ( command == CameraScreen.okCommand ) {
			this.capturePhoto();
		} else if ( command == CameraScreen.backCommand ) {
			this.goBack();
		}
	}

	/** Counts timer ticks. */
	public void run() {
		this.timer.setSelection( 111 );
		++this.captureCount;
	}

	/** Keeps running for three ticks. */
	public boolean shouldRun() {
		return this.captureCount < 3;
	}

}
