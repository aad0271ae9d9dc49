/**
 * A Runnable that StatusTicker runs each second, but only while shouldRun returns true.
 */
public interface Tickable extends Runnable {
   boolean shouldRun();
}
