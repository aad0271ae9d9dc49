/**
 * Receives notice when a field's value changes or its boolean state changes.
 */
public interface DateListener {
    void onFieldChanged(DateItem item);
    void onFieldStateChanged(DateItem item, final boolean state);
}
