/**
 * Background thread that tears down a SocketConnection. It stops the reader and the writer where
 * present, closes the streams and ignores any error. In finally it always sets state 4 with the
 * given result code, which reaches the listener only if the state pair changed.
 */
class ConnectionStopper
extends Thread {
    private final int resultCode;
    private final SocketConnection owner;

    ConnectionStopper(SocketConnection owner, int resultCode) {
        this.owner = owner;
        this.resultCode = resultCode;
    }

    public void run() {
        try {
            if (SocketConnection.getReader(this.owner) != null) {
                SocketConnection.getReader(this.owner).stopReading();
            }
            if (SocketConnection.getWriter(this.owner) != null) {
                SocketConnection.getWriter(this.owner).stopWriting();
            }
            SocketConnection.closeQuietly(this.owner);
        }
        catch (Throwable throwable) {
        }
        finally {
            SocketConnection.updateState(this.owner, 4, this.resultCode);
        }
    }
}
