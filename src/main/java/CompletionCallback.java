/**
 * Notification API when an event has completed.
 */
public interface CompletionCallback {
	/**
	 * Called once the event has finished.
	 */
	public void onComplete();
}
