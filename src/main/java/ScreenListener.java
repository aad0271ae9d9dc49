/**
 * Two no-argument callbacks. Implementers receive onResume and onPause calls.
 */
public interface ScreenListener {

   void onResume();

   void onPause();
}
