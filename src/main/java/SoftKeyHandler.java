/**
 * Handles left and right soft key presses and supplies their labels.
 */
public interface SoftKeyHandler {

	public void onLeftKey();

	public void onRightKey();

	public String leftLabel();

	public String rightLabel();
}
