/**
 * Two no-argument callbacks. Implementers receive onConnected and onDisconnected calls.
 */
public interface ScreenListener {

   void onConnected();

   void onDisconnected();
}
