import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public final class SocketConnection
extends Thread {
    /**
     * This file sets the values 1 (connecting), 2 (connected) and 4 (stopped); the listener hears
     * only when the state and error-code pair actually changes.
     */
    private int state = 0;
    private int errorCode = 0;
    private ServerConnection listener;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Guarded by its own monitor in both enqueue and dequeue.
     */
    private final Vector pending = new Vector(1, 1);
    private StreamConnection connection;
    private final String address;
    private final ReaderThread reader;
    private final SocketWriter writer;
    private final int connectionId;

    public SocketConnection(ServerConnection listener, String host, int connectionId) {
        this.listener = listener;
        this.connectionId = connectionId;
        this.reader = new ReaderThread(this);
        this.writer = new SocketWriter(this);
        this.address = new StringBuffer().append("socket://").append(host).toString();
    }

    public void run() {
        // Unless the platform reports paused, the attempt fails at once with state 4 and code 1,
        // and no connection is opened.
        if (!AppServices.getPlatform().isPaused()) {
            this.setState(4, 1);
            return;
        }
        this.setState(1, 0);
        try {
            try {
                // connection timeout watchdog
                new DelayedTask(new AppEvent(110, this), 15000L);
                this.connection = AppServices.getPlatform().openConnection(this.address);
            }
            catch (InterruptedIOException interruptedIOException) {
                this.setState(4, 7);
                return;
            }
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            // The handshake fails when output is null or the write throws; the streams are then
            // closed and the state becomes 4 with code 3.
            if (this.sendHandshake("delta")) {
                this.reader.start();
                // Polls every 50 ms until the reader thread is alive, and only then starts the
                // writer.
                while (!this.reader.isAlive()) {
                    StringUtil.sleep(50);
                }
                this.writer.start();
                this.setState(2, 0);
                return;
            }
            this.closeStreams();
        }
        catch (SecurityException securityException) {
            // A SecurityException gives code 2; any other failure gives code 4.
            this.setState(4, 2);
            return;
        }
        catch (Throwable throwable) {
            this.setState(4, 4);
            return;
        }
        this.setState(4, 3);
    }

    private void closeStreams() {
        StringUtil.closeQuietly(this.input);
        StringUtil.closeQuietly(this.output);
        StringUtil.closeQuietly(this.connection);
        // Nulling the fields makes a later sendHandshake see no output and return false.
        this.output = null;
        this.input = null;
        this.connection = null;
    }

    public void connect() {
        // Thread.start throws IllegalThreadStateException on a second call, so each connection
        // attempt needs a new SocketConnection.
        if (this.canConnect()) {
            this.start();
        }
    }

    public void reconnect() {
        // Acts only while connecting (state 1); at any other state the call does nothing.
        if (this.getConnectionState() != 1) {
            return;
        }
        this.notifyState(7);
    }

    public void disconnect() {
        this.notifyState(0);
    }

    private void notifyState(int resultCode) {
        new ConnectionStopper(this, resultCode).start();
    }

    void notifyFailure() {
        this.notifyState(5);
    }

    private boolean sendHandshake(String command) {
        try {
            if (this.output == null) {
                return false;
            }
            this.output.write(StringUtil.toBytes(new StringBuffer().append(command).append(";\n").toString()));
            this.output.flush();
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    public boolean isConnectedState() {
        return this.getConnectionState() == 2;
    }

    public boolean canConnect() {
        return !this.isConnectedState();
    }

    void forwardBytes(byte[] data) {
        this.listener.onBytesReceived(data);
    }

    void forwardLines(String[] lines) {
        this.listener.onLinesReceived(lines);
    }

    DataInputStream getInput() {
        return this.input;
    }

    public void enqueue(String command, ValueCallback callback, boolean urgent) {
        DataHolder dataHolder = new DataHolder(command, callback);
        Vector vector = this.pending;
        synchronized (vector) {
            // Urgent commands jump to the front, so two urgent calls are sent in reverse order: A
            // then B queued urgently go out as B, A.
            if (urgent) {
                this.pending.insertElementAt(dataHolder, 0);
            } else {
                this.pending.addElement(dataHolder);
            }
            this.pending.notifyAll();
        }
    }

    DataHolder dequeue() {
        DataHolder dataHolder;
        Vector vector = this.pending;
        synchronized (vector) {
            while (this.pending.isEmpty()) {
                try {
                    // When hasLocation is true the wait is in 20 ms slices and the queue is
                    // rechecked; otherwise it waits until enqueue notifies. Interrupts are ignored
                    // and the wait continues.
                    if (AppServices.getPlatform().hasLocation()) {
                        this.pending.wait(20L);
                        continue;
                    }
                    this.pending.wait();
                }
                catch (InterruptedException interruptedException) {}
            }
            dataHolder = (DataHolder)this.pending.firstElement();
            this.pending.removeElementAt(0);
        }
        return dataHolder;
    }

    DataOutputStream getOutput() {
        return this.output;
    }

    /**
     * Synchronized with getConnectionState; a repeat of the same state and code pair is dropped
     * without a callback.
     */
    private synchronized void setState(int state, int errorCode) {
        if (this.state == state && this.errorCode == errorCode) {
            return;
        }
        this.state = state;
        this.errorCode = errorCode;
        if (this.listener != null) {
            this.listener.onConnectionResult(this.state, this.errorCode, this.connectionId);
        }
    }

    public synchronized int getConnectionState() {
        return this.state;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * These static accessors give ConnectionStopper the reader, the writer, stream closing and
     * state updates.
     */
    static ReaderThread getReader(SocketConnection socket) {
        return socket.reader;
    }

    static SocketWriter getWriter(SocketConnection socket) {
        return socket.writer;
    }

    static void closeQuietly(SocketConnection socket) {
        socket.closeStreams();
    }

    static void updateState(SocketConnection socket, int state, int errorCode) {
        socket.setState(state, errorCode);
    }
}
