package chatserver;

/** Test probe: reads and acts on the stand-in server's accounts (package-private state). */
public final class AccountProbe {

    private AccountProbe() {
    }

    /** The PIN the server now checks for the user (lower-cased, as stored). */
    public static String pin(String user) {
        synchronized (ChatServer.LOCK) {
            return ChatServer.accounts.get(user).pin;
        }
    }

    /**
     * Ends the user's live connection from the server side, as a dropped network link would, and keeps the
     * server from answering anyone until whileDown has returned.
     */
    public static <T> T dropConnection(String user, java.util.concurrent.Callable<T> whileDown) throws Exception {
        // Every Conn.handle waits on this lock, so no command is answered until whileDown returns.
        // An unknown or offline user throws NullPointerException.
        synchronized (ChatServer.LOCK) {
            // close only queues the end; the writer closes the socket after the bytes already
            // queued.
            ChatServer.accounts.get(user).conn.close();
            return whileDown.call();
        }
    }
}
