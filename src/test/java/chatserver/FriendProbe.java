package chatserver;

/** Test probe: a user's friends, requests and blocks as the stand-in server keeps them (package-private state). */
public final class FriendProbe {

    private FriendProbe() {
    }

    /** The user's friends as "name:group" in the server's order, e.g. "[bob:Friends, dave:Work]". */
    public static String friends(String user) {
        synchronized (ChatServer.LOCK) {
            java.util.List<String> list = new java.util.ArrayList<String>();
            // friends is a LinkedHashMap, so the order is the order in which friends were added.
            for (java.util.Map.Entry<String, Account.Friend> e : ChatServer.accounts.get(user).friends.entrySet()) {
                list.add(e.getKey() + ":" + e.getValue().group);
            }
            return list.toString();
        }
    }

    /** The users this user's outgoing friend requests wait on. */
    public static String outgoing(String user) {
        synchronized (ChatServer.LOCK) {
            // The order is the order in which the requests were sent.
            return ChatServer.accounts.get(user).outgoing.keySet().toString();
        }
    }

    /** The users this user has blocked. */
    public static String blocked(String user) {
        synchronized (ChatServer.LOCK) {
            // blocked is a HashSet with no stable order; the TreeSet sorts it so the strings can
            // be compared.
            return new java.util.TreeSet<String>(ChatServer.accounts.get(user).blocked).toString();
        }
    }

    /** The name the user gave a friend (null when none). */
    public static String alias(String user, String friend) {
        synchronized (ChatServer.LOCK) {
            // Throws NullPointerException when friend is not among the user's friends.
            return ChatServer.accounts.get(user).friends.get(friend).alias;
        }
    }
}
