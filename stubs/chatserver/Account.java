package chatserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A user of the stand-in server: sign-in, profile, friends, requests, album and what waits for the next login. */
final class Account {
    static final int ALBUM_SIZE = 5;

    final String username;
    /** PIN or password, lower-cased as the client hashes it. */
    String pin;
    String mobile = "";
    String first = "";
    String last = "";
    /** "M", "F" or "". */
    String gender = "";
    String birthday = "";
    /** Location value (REGSLG key) and its label. */
    String location = "";
    String locationText = "";
    String displayName = "";
    String status = "";
    String roomsNick = "";
    int relationship;
    int lookingFor;
    long photoId;
    long statusDate;
    long lastSeen;
    /** Own presence as set by the client: A online, B away, I idle, X appear offline. */
    char presence = 'A';
    int nextMsgId = 1;

    /** Friends by username, with this user's alias and group for them. */
    final Map<String, Friend> friends = new LinkedHashMap<String, Friend>();
    /** Incoming friend requests: requester username -> request text. */
    final Map<String, String> requests = new LinkedHashMap<String, String>();
    /** Outgoing requests: target username -> the alias and group asked for. */
    final Map<String, Friend> outgoing = new LinkedHashMap<String, Friend>();
    final Set<String> blocked = new HashSet<String>();
    /** Lines kept while offline (receipts, shares, invites), sent after the next login. */
    final List<String[]> outbox = new ArrayList<String[]>();
    final String[] albumKeys = new String[ALBUM_SIZE];
    final String[] albumUrls = new String[ALBUM_SIZE];
    final Set<Integer> newsRead = new HashSet<Integer>();
    /** Live connection while logged in. */
    Conn conn;

    Account(String username, String pin) {
        this.username = username;
        this.pin = pin;
    }

    /** Name shown to others: display name, else first and last name, else the username. */
    String name() {
        if (displayName.length() > 0) {
            return displayName;
        }
        String n = (first + " " + last).trim();
        return n.length() > 0 ? n : username;
    }

    String nick() {
        return roomsNick.length() > 0 ? roomsNick : username;
    }

    boolean online() {
        return conn != null;
    }

    String genderText() {
        return "M".equalsIgnoreCase(gender) ? "Male" : "F".equalsIgnoreCase(gender) ? "Female" : "";
    }

    /** Age in years from a birthday holding a four-digit year (with month and day if they can be found), or "". */
    String age() {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,4})\\D+(\\d{1,2})\\D+(\\d{1,4})").matcher(birthday);
        int year;
        int month = 1;
        int day = 1;
        if (m.find()) {
            String a = m.group(1);
            String c = m.group(3);
            if (a.length() == 4) {
                year = Integer.parseInt(a);
                month = Integer.parseInt(m.group(2));
                day = Integer.parseInt(c);
            } else if (c.length() == 4) {
                year = Integer.parseInt(c);
                month = Integer.parseInt(m.group(2));
                day = Integer.parseInt(a);
            } else {
                return "";
            }
        } else {
            java.util.regex.Matcher y = java.util.regex.Pattern.compile("(\\d{4})").matcher(birthday);
            if (!y.find()) {
                return "";
            }
            year = Integer.parseInt(y.group(1));
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        int age = now.get(java.util.Calendar.YEAR) - year;
        int nowMd = (now.get(java.util.Calendar.MONTH) + 1) * 100 + now.get(java.util.Calendar.DAY_OF_MONTH);
        if (month >= 1 && month <= 12 && nowMd < month * 100 + day) {
            age--;
        }
        return age >= 0 && age < 150 ? String.valueOf(age) : "";
    }

    int albumCount() {
        int n = 0;
        for (String k : albumKeys) {
            if (k != null) {
                n++;
            }
        }
        return n;
    }

    /** A friend as one user keeps it: the name shown and the group. */
    static final class Friend {
        String alias;
        String group;

        Friend(String alias, String group) {
            this.alias = alias;
            this.group = group;
        }
    }
}
