package chatserver;

/** Test probe: the stand-in server's own profile fields of an account (package-private state). */
public final class ProfileProbe {

    private ProfileProbe() {
    }

    /** The value the server keeps for a profile field (as PFVG answers it). */
    public static String field(String user, int field) {
        synchronized (ChatServer.LOCK) {
            // Read under the lock because the handlers change accounts only under it.
            return Session.fieldValue(ChatServer.accounts.get(user), field);
        }
    }
}
