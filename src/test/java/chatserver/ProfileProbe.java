package chatserver;

/** Test probe: the stand-in server's own profile fields of an account (package-private state). */
public final class ProfileProbe {

    private ProfileProbe() {
    }

    /** Sets the birthday an account registered with ("year-month-day", as the registration form sends it). */
    public static void setBirthday(String user, String birthday) {
        synchronized (ChatServer.LOCK) {
            ChatServer.accounts.get(user).birthday = birthday;
        }
    }

    /** The value the server keeps for a profile field (as PFVG answers it). */
    public static String field(String user, int field) {
        synchronized (ChatServer.LOCK) {
            return Session.fieldValue(ChatServer.accounts.get(user), field);
        }
    }
}
