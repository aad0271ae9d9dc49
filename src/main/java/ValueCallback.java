/**
 * Receives a field object, an int value and an extra object.
 */
public interface ValueCallback {
	public void accept( final Object field, final int value, final Object extra );
}
