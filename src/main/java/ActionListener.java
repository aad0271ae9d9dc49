/**
 * Callback for results reported by a source object, with or without a message.
 */
public interface ActionListener  {
    public void onResultMessage(Object source, String message);

    public void onResult(Object source);
}
