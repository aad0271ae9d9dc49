/**
 * Receives bytes through onData and a completion signal through onDone; the interface itself fixes
 * no order or number of calls.
 */
public interface ResponseListener
{
    void onData(byte[] bytes);

    void onDone();
}
