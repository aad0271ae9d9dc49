/**
 * Contract for screens with a parent link, dismissal, selection by index and a check for whether
 * they are showing.
 */
public interface NavigableScreen {

	public abstract void setParent(ListScreen2 screen);

	public abstract ListScreen2 getParent();

	public abstract void dismiss();

	public abstract void setSelection(int index);

	public abstract boolean isShowing();

}
