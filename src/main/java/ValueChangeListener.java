/**
 * Callback that receives two untyped objects when a value changes.
 */
public interface ValueChangeListener {
    void onValueChanged(Object obj, Object obj2);
}
