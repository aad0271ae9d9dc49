/**
 * Contract for items bound to a parent list screen and released later.
 */
public interface Attachable {
    public void attach(ListScreen2 parent, ResponseListener listener);
    public void deallocate();
}
