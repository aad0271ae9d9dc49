/*
 * A local stand-in for the chat server the client talks to, written from what the client sends and expects
 * (src/main/java: ServerConnection, CommandDispatcher, SocketConnection, ReaderThread, SocketWriter,
 * ChunkedSender). It is not the real service: it keeps accounts, friends, messages, photos, files and rooms in
 * memory and does the work on the data it is given; billing always answers "unpaid" and it never asks the
 * phone to send an SMS.
 *
 * Start: java -cp <classes> chatserver.ChatServer [port] [--users alice:1234[:mobile[:F:1990-6-15]],bob:5678]
 *                                                         [--friends alice-bob,...] [--admins alice,...]
 *                                                         [--offers number:price:amount:smsText,...]
 *                                                         [--packs ...] [--styles ...] [--fastlane ...] [--latest ...]
 * or the same through -Dchatserver.users=..., -Dchatserver.friends=..., -Dchatserver.admins=...,
 * -Dchatserver.domain=chatly.example (the contact id suffix the client uses). Listens on 127.0.0.1 only,
 * port 6595 unless given. Every line received and sent is logged to stdout as "#<conn> < line" / "#<conn> > line".
 */
package chatserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChatServer {

    /** Every command is handled under this one lock; sending only queues bytes, so nothing blocks under it. */
    static final Object LOCK = new Object();

    static String domain = "chatly.example";
    static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    static final Map<String, Msg> messages = new HashMap<String, Msg>();
    static final List<String> admins = new ArrayList<String>();
    /** Premium-SMS credit offers (COO: number, price, amount, SMS text); none: CONA. No payment ever arrives. */
    static final List<String[]> offers = new ArrayList<String[]>();
    private static long lastUnique = System.currentTimeMillis();
    private static int connCounter;
    private static long clientIdCounter = 1000;

    private ChatServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = 6595;
        String users = System.getProperty("chatserver.users", "");
        String friends = System.getProperty("chatserver.friends", "");
        String admin = System.getProperty("chatserver.admins", "");
        domain = System.getProperty("chatserver.domain", domain);
        for (int i = 0; i < args.length; i++) {
            if ("--users".equals(args[i]) && i + 1 < args.length) {
                users = users + "," + args[++i];
            } else if ("--friends".equals(args[i]) && i + 1 < args.length) {
                friends = friends + "," + args[++i];
            } else if ("--admins".equals(args[i]) && i + 1 < args.length) {
                admin = admin + "," + args[++i];
            } else if ("--offers".equals(args[i]) && i + 1 < args.length) {
                for (String spec : args[++i].split(",")) {
                    String[] o = spec.split(":", 4);
                    if (o.length == 4) {
                        offers.add(o);
                    }
                }
            } else if (args[i].startsWith("--") && i + 1 < args.length) {
                System.setProperty("chatserver." + args[i].substring(2), args[++i]); // --packs, --styles, ... (Store)
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        System.setProperty("java.awt.headless", "true");
        seed(users, friends, admin);
        Rooms.init(System.getProperty("chatserver.rooms"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("chat server stand-in listening on 127.0.0.1:" + port + ", " + accounts.size() + " account(s)");
        while (true) {
            Socket socket = server.accept();
            int id;
            synchronized (LOCK) {
                id = ++connCounter;
            }
            new Conn(id, socket).start();
        }
    }

    /** users "name:pin[:mobile[:gender:birthday]],..." (M or F, year-month-day); friends "a-b,..."; admins "name,...". */
    static void seed(String users, String friends, String admin) {
        for (String spec : users.split(",")) {
            String[] p = spec.trim().split(":");
            if (p.length >= 2 && p[0].length() > 0) {
                Account a = new Account(p[0].toLowerCase(), p[1].toLowerCase());
                a.mobile = p.length > 2 ? p[2] : "";
                a.gender = f(p, 3).toUpperCase();
                a.birthday = f(p, 4);
                a.first = p[0];
                accounts.put(a.username, a);
            }
        }
        for (String spec : friends.split(",")) {
            String[] p = spec.trim().toLowerCase().split("-");
            Account a = p.length == 2 ? accounts.get(p[0]) : null;
            Account b = p.length == 2 ? accounts.get(p[1]) : null;
            if (a != null && b != null && a != b) {
                a.friends.put(b.username, new Account.Friend(null, "Friends"));
                b.friends.put(a.username, new Account.Friend(null, "Friends"));
            }
        }
        for (String name : admin.split(",")) {
            if (name.trim().length() > 0) {
                admins.add(name.trim().toLowerCase());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers shared by the handlers

    /** Contact full id as the client keys it: username@domain. */
    static String fid(Account a) {
        return a.username + "@" + domain;
    }

    /** A username from a full id or a plain name, lower-cased. */
    static String bare(String id) {
        String s = id.trim().toLowerCase();
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(0, at) : s;
    }

    static Account account(String id) {
        return accounts.get(bare(id));
    }

    static Account byMobile(String number) {
        String n = digits(number);
        if (n.length() == 0) {
            return null;
        }
        for (Account a : accounts.values()) {
            String m = digits(a.mobile);
            if (m.length() > 0 && (m.equals(n) || m.endsWith(n) && n.length() >= 7 || n.endsWith(m) && m.length() >= 7)) {
                return a;
            }
        }
        return null;
    }

    static String digits(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Increasing values near the clock: photo ids and other unique numbers. */
    static long unique() {
        long now = System.currentTimeMillis();
        lastUnique = Math.max(now, lastUnique + 1);
        return lastUnique;
    }

    static long newClientId() {
        return ++clientIdCounter;
    }

    static String f(String[] p, int i) {
        return i < p.length ? p[i] : "";
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Sends to the account's live connection, or keeps the line for its next login. */
    static void deliver(Account a, String... fields) {
        if (a.conn != null) {
            a.conn.send(fields);
        } else {
            a.outbox.add(fields);
        }
    }

    static void log(String s) {
        synchronized (System.out) {
            System.out.println(s);
            System.out.flush();
        }
    }

    /** A message kept for delivery state (M2 / M2V), keyed by sender and the sender's message id. */
    static final class Msg {
        String from;
        String to;
        String type;
        String id;
        String text;
        boolean voice;
        String fileKey;
        String fileName;
        long size;
        long duration;
        long sent;
        long delivered = -1;
        long read = -1;

        String[] line() {
            if (voice) {
                return new String[] {"M2V", type, from, id, String.valueOf(sent), fileKey, fileName, String.valueOf(size),
                    String.valueOf(duration)};
            }
            return new String[] {"M2", type, from, id, String.valueOf(sent), text};
        }
    }
}
