/**
 * Callbacks a text field fires for edits, height changes, edge navigation, cancel and special
 * keys.
 */
public interface TextInputListener extends ActionListener {
public void onTextChanged(Object source, String s);
public void onEmptyBackspace(Object source);
public void onHeightChanged(int whichCode, int oldHeight, int newHeight);
public void onRightEdge();
public void onSpecialKey();
public void onCancel();
}
