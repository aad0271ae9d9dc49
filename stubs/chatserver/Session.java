package chatserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Session, sign-in, registration, contacts, presence, one-to-one messages, profile and news; billing, ads and
 * reports answer as harmless stand-ins. Photos, files and voice notes are in Media, rooms in Rooms; the emoticon
 * store, styles, Fastlane and the version check in Store.
 * All methods run under ChatServer.LOCK.
 */
final class Session {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Messages sent to go up one star level. */
    private static final int STAR_STEP = 50;

    /** Countries for the registration picker: dialling code \x02 name. */
    static final String[] COUNTRIES = {"27\u0002South Africa", "234\u0002Nigeria", "254\u0002Kenya", "233\u0002Ghana",
        "255\u0002Tanzania", "256\u0002Uganda", "263\u0002Zimbabwe", "260\u0002Zambia", "267\u0002Botswana",
        "264\u0002Namibia", "44\u0002United Kingdom", "1\u0002United States", "91\u0002India", "49\u0002Germany",
        "33\u0002France", "55\u0002Brazil"};
    /** Locations for registration and the profile: value \x02 label. */
    static final String[] LOCATIONS = {"1\u0002Johannesburg", "2\u0002Cape Town", "3\u0002Durban", "4\u0002Pretoria",
        "5\u0002Lagos", "6\u0002Abuja", "7\u0002Nairobi", "8\u0002Accra", "9\u0002Harare", "10\u0002Lusaka",
        "11\u0002London", "12\u0002New York", "13\u0002Other"};
    /** News items: caption, content. */
    static final String[][] NEWS = {
        {"Welcome", "You are connected to a local stand-in of the chat server. Accounts, friends, messages, "
            + "photos and rooms live in its memory until it stops."},
        {"Rooms are open", "Browse the rooms list to join a public room, or start a private room from Chats."},
        {"Credits", "Purchases, credits and premium SMS are not available on this server."}};

    private Session() {
    }

    static void handle(Conn c, String[] p) {
        String cmd = p[0];
        Account a = c.user;
        if (a == null && !preLogin(cmd)) {
            ChatServer.log("#" + c.id + " ! " + cmd + " ignored: not logged in");
            return;
        }
        switch (cmd) {
            case "delta": case "WSI": case "DJ": case "SJ": case "DB7": case "BB7": case "SB7": case "CSD":
            case "V": case "Z": case "ZD": case "Z2R": case "REGCS": case "REGLS": case "CWO": case "SUL": case "MO":
            case "PNS": case "SS": case "M2DER": case "M2RER": case "VDER": case "GWRG": case "RRG": case "UAPC":
            case "UAPD": case "CDS": case "SOI": case "EG": case "SMSRR": case "SMSICRR":
            case "ICR":
                return; // information only, or a stand-in with nothing to answer
            case "CTID": {
                long id = ChatServer.num(ChatServer.f(p, 1), -1);
                if (id > 0) {
                    c.send("CTID", "1", String.valueOf(id));
                } else {
                    c.send("CTID", "0", String.valueOf(ChatServer.newClientId()));
                }
                return;
            }
            case "CLG": {
                c.challenge = new byte[16];
                RANDOM.nextBytes(c.challenge);
                c.send("CLG", Base64.getEncoder().encodeToString(c.challenge));
                return;
            }
            case "LI": {
                Account who = ChatServer.account(ChatServer.f(p, 1));
                boolean ok = who != null && c.challenge != null && loginHashMatches(who.pin, c.challenge, ChatServer.f(p, 2));
                c.challenge = null;
                if (!ok) {
                    c.send("AE", "1", "Wrong username or PIN. Please try again.");
                    return;
                }
                login(c, who);
                return;
            }
            case "PFR": {
                Account who = ChatServer.account(ChatServer.f(p, 2));
                boolean numeric = who != null && who.pin.matches("[0-9]+");
                c.send("PFR", "", ChatServer.f(p, 2), numeric ? "0" : "1");
                return;
            }
            case "PR": {
                Account who = ChatServer.account(ChatServer.f(p, 1));
                if (who == null) {
                    who = ChatServer.byMobile(ChatServer.f(p, 1));
                }
                if (who == null) {
                    c.send("I", "Forgot PIN", "There is no account with that username.");
                } else {
                    ChatServer.log("#" + c.id + " PIN reminder for " + who.username + " (mobile " + who.mobile + "): " + who.pin);
                    c.send("I", "Forgot PIN", "This local server cannot send SMS; your PIN reminder was written to its log.");
                }
                return;
            }
            case "SPS":
                if (ChatServer.f(p, 1).length() > 0) {
                    a.pin = ChatServer.f(p, 1).toLowerCase();
                }
                return;
            case "REGCD":
                c.send(concat(new String[] {"REGCD", ""}, COUNTRIES));
                return;
            case "REGCLG":
                c.send(concat(new String[] {"REGCLG", ""}, Arrays.copyOf(COUNTRIES, 3)));
                return;
            case "REGSLG":
                c.send(concat(new String[] {"REGSLG", ""}, LOCATIONS));
                return;
            case "REGFV": {
                String error = validateRegField(ChatServer.f(p, 2), ChatServer.f(p, 3));
                if (error == null) {
                    c.send("REGFV", "", ChatServer.f(p, 2), "1");
                } else {
                    c.send("REGFV", "", ChatServer.f(p, 2), "0", error);
                }
                return;
            }
            case "REGRC": {
                Account who = ChatServer.byMobile(ChatServer.f(p, 2));
                c.send("REGRC", "", who != null ? "1" : "0", ChatServer.f(p, 2), who != null ? who.username : "");
                return;
            }
            case "REGS":
                register(c, p);
                return;
            case "GCR":
                sendRoster(c);
                return;
            case "SEG":
                c.send("SEG", "0", "", "0", "0", "0", "0", "0", "0");
                return;
            case "ACS":
                c.send("ACS", "0", "0", "0");
                return;
            case "NIU":
                if (unreadNews(a)) {
                    c.send("NIU");
                }
                return;
            case "NIR":
                for (int i = 0; i < NEWS.length; i++) {
                    c.send("NI", String.valueOf(i + 1), NEWS[i][0], a.newsRead.contains(i + 1) ? "R" : "U");
                }
                c.send("NIT");
                return;
            case "NIG": {
                int id = ChatServer.num(ChatServer.f(p, 1), 0);
                if (id >= 1 && id <= NEWS.length) {
                    a.newsRead.add(id);
                    c.send("NT", String.valueOf(id), new SimpleDateFormat("d MMM yyyy").format(new Date()), NEWS[id - 1][0],
                        NEWS[id - 1][1]);
                }
                return;
            }
            case "P":
                presenceCommand(a, p);
                return;
            case "PRR":
                for (int i = 1; i < p.length; i++) {
                    Account f = ChatServer.account(p[i]);
                    if (f != null && a.friends.containsKey(f.username) && (f.online() || f.lastSeen > 0)) {
                        c.send(presence(f));
                    }
                }
                return;
            case "MTS": case "MTC": {
                Account f = ChatServer.account(ChatServer.f(p, 1));
                if (f != null && f.conn != null && f.friends.containsKey(a.username) && !f.blocked.contains(a.username)) {
                    f.conn.send(cmd, ChatServer.fid(a));
                }
                return;
            }
            case "RA":
                addFriend(a, ChatServer.f(p, 1), ChatServer.f(p, 2), ChatServer.f(p, 3), false, "RAR");
                return;
            case "RAN":
                addFriend(a, ChatServer.f(p, 1), "", "Friends", true, "RANR");
                return;
            case "RD":
                removeOrDecline(a, ChatServer.account(ChatServer.f(p, 1)));
                return;
            case "RB": {
                Account f = ChatServer.account(ChatServer.f(p, 1));
                if (f != null && f != a) {
                    a.blocked.add(f.username);
                    f.outgoing.remove(a.username);
                    a.outgoing.remove(f.username);
                    f.requests.remove(a.username);
                    removeOrDecline(a, f);
                }
                return;
            }
            case "RC": {
                Account.Friend e = a.friends.get(ChatServer.bare(ChatServer.f(p, 1)));
                if (e != null) {
                    e.alias = ChatServer.f(p, 2).length() > 0 ? ChatServer.f(p, 2) : null;
                }
                return;
            }
            case "RR": {
                Account.Friend e = a.friends.get(ChatServer.bare(ChatServer.f(p, 1)));
                if (e != null && ChatServer.f(p, 2).length() > 0) {
                    e.group = ChatServer.f(p, 2);
                }
                return;
            }
            case "RN":
                if (ChatServer.f(p, 2).length() > 0) {
                    for (Account.Friend e : a.friends.values()) {
                        if (e.group.equals(ChatServer.f(p, 1))) {
                            e.group = ChatServer.f(p, 2);
                        }
                    }
                }
                return;
            case "UIP": {
                int requested = matchPhonebook(a, p);
                c.send("UIPR", "Invite Friends", "Friend requests sent: " + requested + ". Invitations by SMS to the "
                    + (p.length - 1 - requested) + " other contact(s) are not sent by this local server.");
                return;
            }
            case "UAP":
                matchPhonebook(a, p);
                return;
            case "RRU": case "CRURP":
                ChatServer.log("#" + c.id + " report by " + a.username + ": " + Conn.show(String.join("\u0001", p)));
                if (cmd.equals("CRURP")) {
                    c.send("CRURPR", "0", "0", "Thank you. Your report has been received.");
                }
                return;
            case "RFRRP": {
                ChatServer.log("#" + c.id + " report by " + a.username + ": " + Conn.show(String.join("\u0001", p)));
                c.send("RFRRPR", "0", "Thank you. Your report has been received.");
                return;
            }
            case "M2GIR": {
                int low = a.nextMsgId;
                a.nextMsgId += 1000;
                c.send("M2GIRR", "1", "0", String.valueOf(low), String.valueOf(low + 999));
                return;
            }
            case "M2": case "M2V":
                sendMessage(c, a, p);
                return;
            case "M2R":
                receipt(a, p, false);
                return;
            case "M2RE":
                receipt(a, p, true);
                return;
            case "MDR":
                for (int i = 2; i < p.length; i++) {
                    ChatServer.Msg m = ChatServer.messages.get(a.username + "/" + p[i]);
                    if (m == null) {
                        c.send("MMD", "0", "3", p[i]);
                    } else {
                        c.send("MMD", m.type, "0", m.id, m.to, String.valueOf(m.sent), String.valueOf(m.delivered),
                            String.valueOf(m.read));
                    }
                }
                return;
            case "M":
                ChatServer.log("#" + c.id + " ! M: there are no gateway contacts on this server");
                return;
            case "STU":
                setStatus(a, ChatServer.f(p, 1));
                return;
            case "MPG": {
                // Stars from messages sent (STAR_STEP a level, 14 at most); never verified: no SMS reaches this server.
                int sent = 0;
                for (ChatServer.Msg m : ChatServer.messages.values()) {
                    sent += m.from.equals(a.username) ? 1 : 0;
                }
                int star = Math.min(sent / STAR_STEP, 14);
                c.send("MPG", "0", String.valueOf(a.photoId), a.name(), a.status, a.locationText, a.age(), a.mobile, a.nick(),
                    "M".equals(a.gender) ? "1" : "F".equals(a.gender) ? "0" : "", String.valueOf(star),
                    String.valueOf(Math.min(sent - star * STAR_STEP, STAR_STEP)), String.valueOf(STAR_STEP),
                    String.valueOf(a.relationship), String.valueOf(a.lookingFor), "0");
                return;
            }
            case "PG": {
                Account f = ChatServer.account(ChatServer.f(p, 1));
                if (f != null) {
                    c.send("PG", ChatServer.fid(f), String.valueOf(f.photoId), "0", f.status, f.genderText(), f.age(),
                        f.locationText, "0", f.nick(), String.valueOf(f.relationship), String.valueOf(f.lookingFor), "0",
                        String.valueOf(f.online() ? System.currentTimeMillis() : f.lastSeen), "0");
                }
                return;
            }
            case "PSPG": {
                Account f = ChatServer.account(ChatServer.f(p, 1));
                if (f != null) {
                    String text = a.requests.containsKey(f.username) ? a.requests.get(f.username) : "";
                    c.send("PSPG", ChatServer.fid(f), String.valueOf(f.photoId), "0", f.status, f.genderText(), f.age(),
                        f.locationText, String.valueOf(f.relationship), String.valueOf(f.lookingFor), text, "0", "0");
                }
                return;
            }
            case "PFE": {
                String[] modes = new String[Math.max(0, p.length - 2)];
                Arrays.fill(modes, "0");
                c.send(concat(new String[] {"PFE", ""}, modes));
                return;
            }
            case "PFW":
                c.send("PFW", "0", ChatServer.f(p, 1), "0", "");
                return;
            case "PFNEE":
                c.send("PFNEE", "0", ChatServer.f(p, 1), "", "");
                return;
            case "PFVG":
                c.send("PFVG", ChatServer.f(p, 1), fieldValue(a, ChatServer.num(ChatServer.f(p, 1), -1)));
                return;
            case "FV": {
                String error = validateField(ChatServer.num(ChatServer.f(p, 1), -1), ChatServer.f(p, 3));
                if (error == null) {
                    c.send("FV", ChatServer.f(p, 1), "0", "1");
                } else {
                    c.send("FV", ChatServer.f(p, 1), "0", "0", error);
                }
                return;
            }
            case "PFU": {
                int field = ChatServer.num(ChatServer.f(p, 1), -1);
                String error = validateField(field, ChatServer.f(p, 3));
                if (error == null) {
                    setField(a, field, ChatServer.f(p, 3));
                }
                c.send("PFU", "0", ChatServer.f(p, 1), error == null ? "0" : "1");
                return;
            }
            case "PFCILG": {
                List<String> rows = new ArrayList<String>();
                rows.add("PFCILGR");
                rows.add(ChatServer.f(p, 1));
                String q = ChatServer.f(p, 1).toLowerCase();
                for (String row : LOCATIONS) {
                    if (row.substring(row.indexOf('\u0002') + 1).toLowerCase().startsWith(q)) {
                        rows.add(row);
                    }
                }
                c.send(rows.toArray(new String[0]));
                return;
            }
            // Billing stand-ins: nothing is ever paid for.
            case "COR":
                // Credits follow a premium SMS only once the operator reports its payment; none reaches this server.
                ChatServer.log("#" + c.id + " credit request by " + a.username + " for the SMS to " + ChatServer.f(p, 1)
                    + ": no payment received, no credits added");
                c.send("I", "Get Credits", "No payment for your SMS to " + ChatServer.f(p, 1)
                    + " has reached this server, so no credits were added.");
                return;
            case "SUSR":
                c.send("I", "Credits", "You do not have enough credits to share.");
                return;
            default:
                if (Store.handle(c, p) || Media.handle(c, p) || Rooms.handle(c, p)) {
                    return;
                }
                if (cmd.startsWith("BU")) {
                    c.send("I", "Credits", "Purchases are not available on this server.");
                    return;
                }
                ChatServer.log("#" + c.id + " ! unhandled command " + cmd);
        }
    }

    private static boolean preLogin(String cmd) {
        return cmd.startsWith("REG") || Arrays.asList("delta", "CTID", "WSI", "DJ", "BJ", "SJ", "DB7", "BB7", "SB7",
            "CSD", "CLG", "LI", "PFR", "PR", "V", "Z", "ZD", "Z2R").contains(cmd);
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in

    /** LI's hash: Base64(SHA-1(lower-cased PIN bytes followed by the challenge bytes)), as Crypto.digest in the client. */
    static boolean loginHashMatches(String pin, byte[] challenge, String hash) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(pin.toLowerCase().getBytes(StandardCharsets.UTF_8));
            sha1.update(challenge);
            String expected = Base64.getEncoder().encodeToString(sha1.digest());
            return expected.equals(hash.replaceAll("\\s", ""));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void login(Conn c, Account a) {
        if (a.conn != null && a.conn != c) {
            Conn old = a.conn;
            old.send("AE", "1", "You have logged in on another phone.");
            detach(old);
        }
        if (c.user != null && c.user != a) {
            detach(c);
        }
        a.conn = c;
        c.user = a;
        a.presence = 'A';
        c.send("0L");
        sendRoster(c);
        int low = a.nextMsgId;
        a.nextMsgId += 1000;
        c.send("M2GIRR", "1", "0", String.valueOf(low), String.valueOf(low + 999));
        if (ChatServer.offers.isEmpty()) {
            c.send("CONA");
        }
        for (String[] o : ChatServer.offers) {
            c.send("COO", o[0], o[1], o[2], o[3]);
        }
        for (String name : a.friends.keySet()) {
            Account f = ChatServer.accounts.get(name);
            if (f.online() || f.lastSeen > 0) {
                c.send(presence(f));
            }
        }
        broadcastPresence(a);
        List<ChatServer.Msg> waiting = new ArrayList<ChatServer.Msg>();
        for (ChatServer.Msg m : ChatServer.messages.values()) {
            if (m.to.equals(a.username) && m.delivered < 0) {
                waiting.add(m);
            }
        }
        Collections.sort(waiting, new Comparator<ChatServer.Msg>() {
            public int compare(ChatServer.Msg x, ChatServer.Msg y) {
                return Long.compare(x.sent, y.sent);
            }
        });
        for (ChatServer.Msg m : waiting) {
            c.send(m.line());
        }
        List<String[]> kept = new ArrayList<String[]>(a.outbox);
        a.outbox.clear();
        for (String[] line : kept) {
            c.send(line);
        }
        if (unreadNews(a)) {
            c.send("NIU");
        }
    }

    /** Called when a connection ends or is replaced: leaves rooms, drops unfinished uploads, tells friends. */
    static void disconnected(Conn c) {
        detach(c);
    }

    private static void detach(Conn c) {
        Rooms.leaveAll(c);
        Media.dropUnfinished(c);
        Account a = c.user;
        c.user = null;
        if (a != null && a.conn == c) {
            a.conn = null;
            a.lastSeen = System.currentTimeMillis();
            broadcastPresence(a);
        }
    }

    private static void register(Conn c, String[] p) {
        String mobile = ChatServer.f(p, 2).trim();
        String username = ChatServer.f(p, 3).trim().toLowerCase();
        String first = ChatServer.f(p, 4).trim();
        String error = validateRegField("username", username);
        if (error == null) {
            error = validateRegField("mobileNumber", mobile);
        }
        if (error == null) {
            error = validateRegField("firstName", first);
        }
        if (error != null && ChatServer.accounts.containsKey(username)) {
            c.send("REGSFU", "", suggestUsername(username));
            return;
        }
        if (error != null) {
            c.send("REGSF", "", error);
            return;
        }
        if (ChatServer.byMobile(mobile) != null) {
            c.send("REGSF", "", "That mobile number is already registered. Please log in with your PIN.");
            return;
        }
        String pin = String.valueOf(1000 + RANDOM.nextInt(9000));
        Account a = new Account(username, pin);
        a.mobile = mobile;
        a.first = first;
        a.last = ChatServer.f(p, 5).trim();
        a.gender = ChatServer.f(p, 6).trim().toUpperCase();
        a.birthday = ChatServer.f(p, 7).trim();
        setLocation(a, ChatServer.f(p, 8));
        ChatServer.accounts.put(username, a);
        c.send("REGSS", "", pin, "Welcome " + first + "! Your username is " + username + " and your PIN is " + pin
            + ". Keep it safe: you need it to log in.");
    }

    private static String suggestUsername(String taken) {
        String base = taken.length() > 16 ? taken.substring(0, 16) : taken;
        for (int i = 1; ; i++) {
            String s = base + i;
            if (!ChatServer.accounts.containsKey(s)) {
                return s;
            }
        }
    }

    /** Registration field check; null when valid. */
    static String validateRegField(String key, String value) {
        String v = value.trim();
        switch (key) {
            case "mobileNumber": {
                int n = ChatServer.digits(v).length();
                return n >= 6 && n <= 15 && v.matches("\\+?[0-9 ]+") ? null : "Please enter a valid mobile number.";
            }
            case "firstName": case "lastName":
                return v.length() >= 1 && v.length() <= 30 ? null : "Please enter your name.";
            case "username":
                if (!v.toLowerCase().matches("[a-z][a-z0-9._]{2,19}")) {
                    return "Usernames have 3 to 20 letters, digits, dots or underscores and start with a letter.";
                }
                return ChatServer.accounts.containsKey(v.toLowerCase()) ? "That username is taken." : null;
            case "birthday":
                return v.length() > 0 ? null : "Please enter your birthday.";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Contacts and presence

    static void sendRoster(Conn c) {
        Account a = c.user;
        List<byte[]> frames = new ArrayList<byte[]>();
        frames.add(new Conn.Bin(16).done());
        for (java.util.Map.Entry<String, Account.Friend> e : a.friends.entrySet()) {
            frames.add(friendFrame(ChatServer.accounts.get(e.getKey()), e.getValue()));
        }
        for (java.util.Map.Entry<String, String> e : a.requests.entrySet()) {
            frames.add(requestFrame(ChatServer.accounts.get(e.getKey()), e.getValue()));
        }
        frames.add(new Conn.Bin(17).lstr("").done());
        c.sendBinary(frames);
    }

    /** Binary 8: a friend as this user keeps it (username, shown name, group, status text, photo id, flags). */
    static byte[] friendFrame(Account f, Account.Friend e) {
        return new Conn.Bin(8).str(f.username).str(e.alias != null ? e.alias : f.name()).str(e.group).str(f.status)
            .l(f.photoId).s(0).done();
    }

    /** Binary 10: an incoming friend request. */
    static byte[] requestFrame(Account from, String text) {
        return new Conn.Bin(10).str(from.username).str(from.name()).str(text).l(from.photoId).s(0).l(0).done();
    }

    static byte[] removeFrame(String username) {
        return new Conn.Bin(12).str(username).done();
    }

    /** Presence of a as its friends see it; offline and "appear offline" carry the last-seen time. */
    static String[] presence(Account a) {
        if (a.conn == null || a.presence == 'X') {
            return new String[] {"P", "U", ChatServer.fid(a), String.valueOf(a.lastSeen)};
        }
        if (a.presence == 'I') {
            return new String[] {"P", "I", ChatServer.fid(a), String.valueOf(System.currentTimeMillis())};
        }
        return new String[] {"P", String.valueOf(a.presence), ChatServer.fid(a)};
    }

    static void broadcastPresence(Account a) {
        for (String name : a.friends.keySet()) {
            Account f = ChatServer.accounts.get(name);
            if (f.conn != null && !a.blocked.contains(f.username)) {
                f.conn.send(presence(a));
            }
        }
    }

    private static void presenceCommand(Account a, String[] p) {
        String c = ChatServer.f(p, 1);
        if (p.length == 2 && c.length() == 1 && "ABXI".indexOf(c.charAt(0)) >= 0) {
            if (c.charAt(0) == 'X' && a.presence != 'X') {
                a.lastSeen = System.currentTimeMillis();
            }
            a.presence = c.charAt(0);
            broadcastPresence(a);
        } else if ("W".equals(c)) {
            decline(a, ChatServer.account(ChatServer.f(p, 2)));
        } else if ("S".equals(c)) {
            addFriend(a, ChatServer.f(p, 2), "", "Friends", false, "RAR");
        }
    }

    /** RA / RAN / "Add Again": accepts a waiting request from the target, else sends one. */
    static void addFriend(Account a, String target, String alias, String group, boolean byMobile, String reply) {
        Account b = ChatServer.account(target);
        if (b == null && (byMobile || target.matches("\\+?[0-9 ]{6,}"))) {
            b = ChatServer.byMobile(target);
        }
        if (b == null) {
            a.conn.send(reply, "0", "1", "Add Friend", "There is nobody with the " + (byMobile ? "number " : "username ")
                + target + ".");
            return;
        }
        if (b == a) {
            a.conn.send(reply, "0", "2", "Add Friend", "You cannot add yourself as a friend.");
            return;
        }
        if (a.friends.containsKey(b.username)) {
            a.conn.send(reply, "0", "3", "Add Friend", b.name() + " is already your friend.");
            return;
        }
        String g = group.trim().length() > 0 ? group.trim() : "Friends";
        Account.Friend mine = new Account.Friend(alias.trim().length() > 0 ? alias.trim() : null, g);
        a.blocked.remove(b.username);
        if (a.requests.containsKey(b.username)) {
            a.requests.remove(b.username);
            a.friends.put(b.username, mine);
            Account.Friend theirs = b.outgoing.remove(a.username);
            b.friends.put(a.username, theirs != null ? theirs : new Account.Friend(null, "Friends"));
            a.conn.sendBinary(friendFrame(b, mine));
            a.conn.send(presence(b));
            if (b.conn != null) {
                b.conn.sendBinary(friendFrame(a, b.friends.get(a.username)));
                b.conn.send(presence(a));
            }
            return;
        }
        a.outgoing.put(b.username, mine);
        if (!b.blocked.contains(a.username)) {
            String text = a.name() + " would like to add you as a friend.";
            b.requests.put(a.username, text);
            if (b.conn != null) {
                b.conn.sendBinary(requestFrame(a, text));
            }
        }
        if (reply.equals("RAR")) {
            a.conn.send(reply, "0", "11", "Add Friend", "Your friend request has been sent to " + b.username + ".");
        }
    }

    /** UIP / UAP: phone contacts "name\x03number"; each number of another account not yet a friend gets a request. */
    private static int matchPhonebook(Account a, String[] p) {
        int requested = 0;
        for (int i = 1; i < p.length; i++) {
            String number = p[i].substring(p[i].indexOf('\u0003') + 1);
            Account b = ChatServer.byMobile(number);
            if (b != null && b != a && !a.friends.containsKey(b.username)) {
                addFriend(a, b.username, "", "Friends", true, "UAPR");
                requested++;
            }
        }
        return requested;
    }

    private static void decline(Account a, Account from) {
        if (from != null && a.requests.remove(from.username) != null) {
            from.outgoing.remove(a.username);
            a.conn.sendBinary(removeFrame(from.username));
        }
    }

    /** RD: declines a request from f, or ends the friendship on both sides. */
    private static void removeOrDecline(Account a, Account f) {
        if (f == null) {
            return;
        }
        if (a.requests.containsKey(f.username)) {
            decline(a, f);
        }
        if (a.friends.remove(f.username) != null) {
            a.conn.sendBinary(removeFrame(f.username));
        }
        if (f.friends.remove(a.username) != null && f.conn != null) {
            f.conn.sendBinary(removeFrame(a.username));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // One-to-one messages

    /** M2 (t, to, id, text) and M2V (t, to, id, fileKey, fileUrl, length): ack the sender, pass on or keep. */
    private static void sendMessage(Conn c, Account a, String[] p) {
        boolean voice = p[0].equals("M2V");
        String ack = voice ? "M2VR" : "M2R";
        String type = ChatServer.f(p, 1);
        String id = ChatServer.f(p, 3);
        Account b = ChatServer.account(ChatServer.f(p, 2));
        long now = System.currentTimeMillis();
        if (b == null || !a.friends.containsKey(b.username) || b.blocked.contains(a.username)) {
            c.send(ack, type, ChatServer.f(p, 2), id, "5", String.valueOf(now));
            return;
        }
        String key = a.username + "/" + id;
        ChatServer.Msg m = ChatServer.messages.get(key);
        if (m == null || !m.to.equals(b.username)) {
            m = new ChatServer.Msg();
            m.from = a.username;
            m.to = b.username;
            m.type = type;
            m.id = id;
            m.sent = now;
            m.voice = voice;
            if (voice) {
                m.fileKey = ChatServer.f(p, 4);
                m.fileName = ChatServer.f(p, 5);
                m.size = ChatServer.num(ChatServer.f(p, 6), 0);
                m.duration = Media.voiceDuration(m.fileKey);
            } else {
                m.text = ChatServer.f(p, 4);
            }
            ChatServer.messages.put(key, m);
        }
        c.send(ack, type, b.username, id, "0", String.valueOf(m.sent));
        if (b.conn != null && m.delivered < 0) {
            b.conn.send(m.line());
        }
    }

    /** M2R from the recipient (t, sender, id, code): delivered; M2RE (t, sender, id): read. */
    private static void receipt(Account a, String[] p, boolean read) {
        String type = ChatServer.f(p, 1);
        String sender = ChatServer.bare(ChatServer.f(p, 2));
        String id = ChatServer.f(p, 3);
        ChatServer.Msg m = ChatServer.messages.get(sender + "/" + id);
        if (read) {
            a.conn.send("M2RER", type, sender, id, "0");
        }
        if (m == null || !m.to.equals(a.username)) {
            return;
        }
        Account from = ChatServer.accounts.get(m.from);
        long now = System.currentTimeMillis();
        if (read) {
            if (m.delivered < 0) {
                m.delivered = now;
            }
            if (m.read < 0) {
                m.read = now;
                ChatServer.deliver(from, "M2RE", type, a.username, id);
            }
        } else if ("0".equals(ChatServer.f(p, 4)) && m.delivered < 0) {
            m.delivered = now;
            ChatServer.deliver(from, "M2DE", type, a.username, id);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Profile

    static void setStatus(Account a, String text) {
        a.status = text;
        a.statusDate = System.currentTimeMillis();
        String date = String.valueOf(a.statusDate);
        a.conn.send("STUT", ChatServer.fid(a), text, date);
        byte[] update = new Conn.Bin(14).str(a.username).b(1).b(2).str(text).done();
        for (String name : a.friends.keySet()) {
            Account f = ChatServer.accounts.get(name);
            if (f.conn != null && f.friends.containsKey(a.username)) {
                f.conn.sendBinary(update);
                f.conn.send("STUT", ChatServer.fid(a), text, date);
            }
        }
    }

    /** Current value of a profile field for the editor (PFVG). */
    static String fieldValue(Account a, int field) {
        switch (field) {
            case 0: return a.name();
            case 1: return a.status;
            case 2: return a.gender;
            case 3: return a.birthday;
            case 4: return String.valueOf(a.relationship);
            case 5: return String.valueOf(a.lookingFor);
            case 6: return a.location;
            case 7: return a.locationText;
            case 13: return a.nick();
            default: return "";
        }
    }

    /** Profile field check (FV, PFU); null when valid. */
    static String validateField(int field, String value) {
        String v = value.trim();
        switch (field) {
            case 0: return v.length() >= 1 && v.length() <= 30 ? null : "Use 1 to 30 characters.";
            case 1: return v.length() <= 100 ? null : "Use at most 100 characters.";
            case 2: return v.equals("M") || v.equals("F") ? null : "Choose male or female.";
            case 3: return v.length() > 0 ? null : "Enter your birthday.";
            case 4: return ChatServer.num(v, -1) >= 0 && ChatServer.num(v, -1) <= 5 ? null : "Choose a status.";
            case 5: return ChatServer.num(v, -1) >= 0 && ChatServer.num(v, -1) <= 3 ? null : "Choose an option.";
            case 6: return locationLabel(v) != null ? null : "Choose a location from the list.";
            case 7: return v.length() > 0 && v.length() <= 60 ? null : "Enter a location.";
            case 13: return v.matches("[A-Za-z0-9_]{3,20}") ? null : "Use 3 to 20 letters, digits or underscores.";
            default: return "This field cannot be changed.";
        }
    }

    private static void setField(Account a, int field, String value) {
        String v = value.trim();
        long now = System.currentTimeMillis();
        switch (field) {
            case 0: {
                String old = a.name();
                a.displayName = v;
                byte[] update = new Conn.Bin(14).str(a.username).b(1).b(0).str(v).done();
                for (String name : a.friends.keySet()) {
                    Account f = ChatServer.accounts.get(name);
                    Account.Friend e = f.friends.get(a.username);
                    if (f.conn != null && e != null) {
                        if (e.alias == null) {
                            f.conn.sendBinary(update);
                        }
                        f.conn.send("DNUT", ChatServer.fid(a), "2", old, v, String.valueOf(now));
                    }
                }
                break;
            }
            case 1: setStatus(a, v); break;
            case 2: a.gender = v; break;
            case 3: a.birthday = v; break;
            case 4: {
                a.relationship = Integer.parseInt(v);
                a.conn.send("RSUT", ChatServer.fid(a), v, String.valueOf(now));
                for (String name : a.friends.keySet()) {
                    Account f = ChatServer.accounts.get(name);
                    if (f.conn != null && f.friends.containsKey(a.username)) {
                        f.conn.send("RSUT", ChatServer.fid(a), v, String.valueOf(now));
                    }
                }
                break;
            }
            case 5: a.lookingFor = Integer.parseInt(v); break;
            case 6: setLocation(a, v); break;
            case 7: a.location = ""; a.locationText = v; break;
            case 13: a.roomsNick = v; break;
            default: break;
        }
    }

    private static void setLocation(Account a, String value) {
        String label = locationLabel(value.trim());
        a.location = label != null ? value.trim() : "";
        a.locationText = label != null ? label : "";
    }

    private static String locationLabel(String value) {
        for (String row : LOCATIONS) {
            if (row.startsWith(value + "\u0002")) {
                return row.substring(row.indexOf('\u0002') + 1);
            }
        }
        return null;
    }

    private static boolean unreadNews(Account a) {
        return a.newsRead.size() < NEWS.length;
    }

    static String[] concat(String[] head, String[] tail) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
