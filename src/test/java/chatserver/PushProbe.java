package chatserver;

/** Test probe: sends a line from the stand-in server to a user's live connection, as the server's own commands do. */
public final class PushProbe {

    private PushProbe() {
    }

    public static void send(String user, String... fields) {
        synchronized (ChatServer.LOCK) {
            // Throws NullPointerException when the user is offline.
            ChatServer.accounts.get(user).conn.send(fields);
        }
    }
}
