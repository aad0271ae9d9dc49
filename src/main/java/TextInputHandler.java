/**
 * Receives key events and supplies soft key texts.
 */
public interface TextInputHandler {
  /**
   * Returns true when the key was consumed.
   */
  boolean handleKeyDown(int keyCode, int action);
  boolean handleKeyUp(int keyCode, int action);
  String getHint();
  String getLeftSoftKey();
}
