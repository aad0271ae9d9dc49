package chatserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server menus (GCS: the rooms tree under \x1frooms; gateway menus are empty and say so, styles are in Store), public rooms (join,
 * say, users, profile, friend request, leave, ban by an admin) and private rooms (create, invite, join, kick by
 * the creator). A public room's key is its menu path, e.g. "\x1frooms\x1fMusic\x1fHip Hop", which is what the
 * client sends when the leaf is picked and what it uses afterwards.
 */
final class Rooms {
    private static final char SEP = '\u001f';
    private static final String ROOT = SEP + "rooms";
    private static final String DEFAULT_ROOMS = "Chat/Lobby,Chat/Friends Corner,Chat/Late Night,Music/Hip Hop,"
        + "Music/Gospel,Sport/Soccer,Sport/Motorsport";

    /** Categories in menu order, each with its room names. */
    private static final Map<String, List<String>> tree = new LinkedHashMap<String, List<String>>();
    private static final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private static int privateCounter;

    private Rooms() {
    }

    /** spec: "Category/Room,Category/Room,..." (-Dchatserver.rooms), else a small default tree. */
    static void init(String spec) {
        for (String item : (spec != null && spec.trim().length() > 0 ? spec : DEFAULT_ROOMS).split(",")) {
            int slash = item.indexOf('/');
            if (slash <= 0 || slash == item.length() - 1) {
                continue;
            }
            String category = item.substring(0, slash).trim();
            String name = item.substring(slash + 1).trim();
            if (!tree.containsKey(category)) {
                tree.put(category, new ArrayList<String>());
            }
            tree.get(category).add(name);
            Room r = new Room(ROOT + SEP + category + SEP + name, false);
            r.topic = "Welcome to " + name;
            rooms.put(r.key, r);
        }
    }

    static boolean handle(Conn c, String[] p) {
        Account a = c.user;
        String cmd = p[0];
        switch (cmd) {
            case "GCS":
                menu(c, ChatServer.f(p, 1));
                return true;
            case "CRJ": case "CRJI": {
                Room r = rooms.get(ChatServer.f(p, 1));
                if (r == null || r.isPrivate) {
                    c.send("CRJF", ChatServer.f(p, 1), "0", "Rooms", "That room does not exist.");
                } else if (r.banned.contains(a.username)) {
                    c.send("CRJF", r.key, "0", "Rooms", "You have been banned from this room.");
                } else {
                    c.send("CRJ", r.key, r.key);
                    c.send("CRM", r.key, "*", "Topic is: " + r.topic);
                    join(c, r);
                    if (ChatServer.admins.contains(a.username)) {
                        c.send("CRB", r.key); // a room admin's client then offers "Ban User" and "Dump Convo"
                    }
                }
                return true;
            }
            case "CRM": {
                Room r = find(c, ChatServer.f(p, 1));
                if (r != null && r.members.containsKey(a.username)) {
                    r.said(a.nick() + ": " + ChatServer.f(p, 2));
                    for (Conn m : r.members.values()) {
                        if (m != c) {
                            m.send("CRM", r.key, a.nick(), ChatServer.f(p, 2));
                        }
                    }
                }
                return true;
            }
            case "CRP": {
                Room r = find(c, ChatServer.f(p, 1));
                if (r != null) {
                    leave(c, r, "has left");
                }
                return true;
            }
            case "CRQ": {
                Room r = find(c, ChatServer.f(p, 1));
                if (r != null) {
                    for (Conn m : r.members.values()) {
                        c.send("CRQE", m.user.nick(), "0");
                    }
                }
                c.send("CRQT");
                return true;
            }
            case "CRUPG": {
                Conn m = member(find(c, ChatServer.f(p, 1)), ChatServer.f(p, 2));
                if (m == null) {
                    c.send("CRUPGR", "1", "0", "0", "That user is no longer in the room.");
                } else {
                    Account u = m.user;
                    c.send("CRUPGR", "0", "0", u.username, String.valueOf(u.photoId), u.genderText(), u.locationText, "0", "0");
                }
                return true;
            }
            case "CCS": {
                Room r = find(c, ChatServer.f(p, 1));
                Conn m = member(r, ChatServer.f(p, 2));
                Account b = m == null ? null : m.user;
                if (b == null || b == a || a.friends.containsKey(b.username)) {
                    c.send("CCSR", "0", "0", "Friend Request", b == null ? "That user is no longer in the room."
                        : b == a ? "You cannot add yourself as a friend." : b.username + " is already your friend.");
                    return true;
                }
                a.outgoing.put(b.username, new Account.Friend(null, "Friends"));
                if (!b.blocked.contains(a.username)) {
                    String text = a.nick() + " would like to add you as a friend.";
                    b.requests.put(a.username, text);
                    m.send("CCS", r.key, a.nick(), a.username);
                    m.send("CRPG", ChatServer.fid(a), String.valueOf(a.photoId), a.name(), a.status, a.genderText(), a.age(),
                        a.locationText, String.valueOf(a.relationship), String.valueOf(a.lookingFor), text, "0", "0");
                }
                return true;
            }
            case "CRB": {
                Room r = find(c, ChatServer.f(p, 4));
                Conn m = member(r, ChatServer.f(p, 2));
                if (r == null || !ChatServer.admins.contains(a.username)) {
                    ChatServer.log("#" + c.id + " ! CRB refused: " + a.username + " is not a room admin");
                    return true;
                }
                String reason = ChatServer.f(p, 3);
                if (m != null) {
                    r.banned.add(m.user.username);
                    m.send("CPK", r.key, "You have been banned from this room" + (reason.length() > 0 ? ": " + reason : "."));
                    leave(m, r, "was banned");
                }
                return true;
            }
            case "CRCD": {
                Room r = find(c, ChatServer.f(p, 1));
                if (r == null || !ChatServer.admins.contains(a.username)) {
                    ChatServer.log("#" + c.id + " ! CRCD refused: " + a.username + " is not a room admin");
                    return true;
                }
                ChatServer.log("#" + c.id + " dump of " + Conn.show(r.key) + " about " + ChatServer.f(p, 2) + " (reason "
                    + ChatServer.f(p, 3) + (ChatServer.f(p, 4).length() > 0 ? ": " + ChatServer.f(p, 4) : "") + "), "
                    + r.history.size() + " line(s):");
                for (String line : r.history) {
                    ChatServer.log("#" + c.id + "   " + Conn.show(line));
                }
                return true;
            }
            case "CRA":
                c.send("CRAR", "0", "Rooms are public chats grouped by topic. Pick a room to join it; everyone in the room "
                    + "sees what you write. Be kind: room admins can ban users.");
                return true;
            case "CRUPC":
                c.send("CRUPCR", "0", "0");
                return true;
            case "CRUPSG":
                c.send("CRUPSGR", "1");
                return true;
            case "CRRU": case "CRPR": {
                ChatServer.log("#" + c.id + " report by " + a.username + ": " + Conn.show(String.join("\u0001", p)));
                if (cmd.equals("CRRU")) {
                    c.send("CRRUR", "0", "0", "Thank you. Your report has been received.");
                } else {
                    c.send("CRPRR", "0", "Thank you. Your report has been received.");
                }
                return true;
            }
            case "CPC": {
                Room r = new Room("private-" + (++privateCounter), true);
                r.moderator = a.username;
                rooms.put(r.key, r);
                c.createdRooms.add(r.key);
                c.send("CPC", r.key);
                join(c, r);
                c.send("CPO", r.key);
                return true;
            }
            case "CPI": {
                Room r = find(c, ChatServer.f(p, 1));
                Account b = ChatServer.account(ChatServer.f(p, 2));
                if (r == null || !r.isPrivate || !r.members.containsKey(a.username) || b == null) {
                    return true;
                }
                if (b.conn == null || !b.friends.containsKey(a.username)) {
                    c.send("I", "Invite", b.username + " is not online.");
                    return true;
                }
                r.invited.add(b.username);
                b.conn.send("CPI", a.username, r.key);
                return true;
            }
            case "CPJ": {
                Room r = rooms.get(ChatServer.f(p, 1));
                if (r == null || !r.isPrivate || !r.invited.contains(a.username) && !r.members.containsKey(a.username)) {
                    c.send("I", "Private Room", "That private room has closed.");
                    return true;
                }
                r.invited.remove(a.username);
                join(c, r); // no CPO: the client takes CPO as "you moderate this room", which only its creator does
                return true;
            }
            case "CPK": {
                Room r = find(c, ChatServer.f(p, 1));
                Conn m = member(r, ChatServer.f(p, 2));
                if (r != null && m != null && a.username.equals(r.moderator) && m != c) {
                    m.send("CPK", r.key, "You have been kicked from the private room by " + a.nick() + ".");
                    leave(m, r, "was kicked");
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** GCS path: GCSB, then folders (GCSN) or room leaves (GCSL, command CRJ), then GCSE. */
    private static void menu(Conn c, String path) {
        String[] seg = path.split(String.valueOf(SEP), -1);
        String root = seg.length > 1 ? seg[1] : "";
        String title = "rooms".equals(root) ? "Rooms" : "gateways_list".equals(root) ? "There are no gateways on this server."
            : "gateways_addlist".equals(root) ? "Add Friends" : "stylez".equals(root) ? "Change Style" : root;
        c.send("GCSB", SEP + root, "0", seg.length > 2 ? seg[seg.length - 1] : title, path);
        if ("rooms".equals(root) && seg.length == 2) {
            for (String category : tree.keySet()) {
                c.send("GCSN", "-1", category, tree.get(category).size() + " rooms");
            }
        } else if ("rooms".equals(root) && seg.length == 3 && tree.containsKey(seg[2])) {
            for (String name : tree.get(seg[2])) {
                Room r = rooms.get(path + SEP + name);
                c.send("GCSL", "-1", name, "CRJ", r.members.size() + " in room");
            }
        }
        c.send("GCSE");
    }

    private static void join(Conn c, Room r) {
        Account a = c.user;
        if (r.members.containsKey(a.username)) {
            return;
        }
        for (Conn m : r.members.values()) {
            m.send("CRM", r.key, "*", a.nick() + " has joined");
        }
        r.members.put(a.username, c);
        c.rooms.add(r.key);
    }

    private static void leave(Conn c, Room r, String how) {
        if (c.user == null || r.members.get(c.user.username) != c) {
            return;
        }
        r.members.remove(c.user.username);
        c.rooms.remove(r.key);
        for (Conn m : r.members.values()) {
            m.send("CRM", r.key, "*", c.user.nick() + " " + how);
        }
        if (r.isPrivate && r.members.isEmpty()) {
            rooms.remove(r.key);
        }
    }

    static void leaveAll(Conn c) {
        for (String key : new ArrayList<String>(c.rooms)) {
            Room r = rooms.get(key);
            if (r != null) {
                leave(c, r, "has left");
            }
        }
        c.rooms.clear();
    }

    /**
     * A room by key. The client names a private room by its own title ("My Private Room n" for the n-th it
     * created, "Private Room with <user>" for one it joined) in some commands; those resolve to the room this
     * connection created n-th, or to the private room it shares with that user.
     */
    private static Room find(Conn c, String ref) {
        Room r = rooms.get(ref);
        if (r != null) {
            return r;
        }
        java.util.regex.Matcher mine = java.util.regex.Pattern.compile("My Private Room (\\d+)").matcher(ref);
        if (mine.matches()) {
            int n = Integer.parseInt(mine.group(1));
            return n >= 1 && n <= c.createdRooms.size() ? rooms.get(c.createdRooms.get(n - 1)) : null;
        }
        if (ref.startsWith("Private Room with ")) {
            String other = ref.substring("Private Room with ".length());
            for (String key : c.rooms) {
                Room pr = rooms.get(key);
                if (pr != null && pr.isPrivate && member(pr, other) != null) {
                    return pr;
                }
            }
        }
        return null;
    }

    /** A member by rooms nick or username. */
    private static Conn member(Room r, String nick) {
        if (r == null) {
            return null;
        }
        for (Conn m : r.members.values()) {
            if (m.user.nick().equalsIgnoreCase(nick) || m.user.username.equalsIgnoreCase(nick)
                || m.user.name().equalsIgnoreCase(nick)) {
                return m;
            }
        }
        return null;
    }

    /** A public or private room and who is in it. */
    static final class Room {
        final String key;
        final boolean isPrivate;
        String topic = "";
        String moderator;
        final Map<String, Conn> members = new LinkedHashMap<String, Conn>();
        final Set<String> banned = new HashSet<String>();
        final Set<String> invited = new HashSet<String>();
        /** The last lines said in the room, for a moderator's conversation dump (CRCD). */
        final List<String> history = new ArrayList<String>();

        Room(String key, boolean isPrivate) {
            this.key = key;
            this.isPrivate = isPrivate;
        }

        void said(String line) {
            history.add(line);
            if (history.size() > 50) {
                history.remove(0);
            }
        }
    }
}
