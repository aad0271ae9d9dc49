/*
 * Static, app-wide list of GetterItem states with an enabled flag: push appends and re-enables,
 * clear empties the list and disables it.
 */
import java.util.Vector;

public class HistoryStack {

	private static final Vector items = new Vector();
	private static boolean enabled = true;

	public static void push( final GetterItem state ) {
		HistoryStack.enabled = true;
		HistoryStack.items.addElement( state );
	}

	public static void clear() {
		HistoryStack.items.removeAllElements();
		HistoryStack.enabled = false;
	}

	public static int size() {
		return HistoryStack.items.size();
	}

	public static GetterItem get( final int i ) {
		// Index 0 is the oldest pushed state.
		return (GetterItem) HistoryStack.items.elementAt( i );
	}

	public static boolean isEnabled() {
		return HistoryStack.enabled;
	}

	public static void setEnabled( final boolean b ) {
		HistoryStack.enabled = b;
	}
}
