import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the stand-in chat server (stubs/chatserver) and the MIDlet Main in MicroEmulator's
 * headless host, both in this JVM (each test class gets its own JVM), and drives the app through the key and
 * pointer events its canvas handles. Everything runs inside the loopback-only namespace of the test command.
 */
final class AppRun {

    /**
     * Negative codes are what the canvas reads as soft keys, arrows and fire. Printable characters
     * go through type() as their own char codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * The server thread appends through System.out while the test thread reads, so this uses the
     * synchronized StringBuffer.
     */
    private static final StringBuffer serverLog = new StringBuffer();
    private static boolean started;

    private AppRun() {
    }

    /** Starts the server with the given "--users"/"--friends" style arguments, then the MIDlet. */
    static synchronized void start(final String... serverArgs) throws Exception {
        // Only the first call in a JVM counts. Later calls are ignored, whatever server arguments
        // they carry, and so is startAppOnly once this has run.
        if (started) {
            return;
        }
        started = true;
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // Bytes are echoed at once but collected per line. Only complete lines starting with
            // "#" reach serverLog, so a line still being written is never matched. Synchronized
            // because any thread may print.
            public synchronized void write(int b) {
                out.write(b);
                if (b == '\n') {
                    String s = new String(line.toByteArray());
                    if (s.startsWith("#")) {
                        serverLog.append(s).append('\n');
                    }
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
        // The server runs on a daemon thread so that it does not keep the JVM alive after the
        // tests.
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    chatserver.ChatServer.main(serverArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.setDaemon(true);
        server.start();
        // A fixed pause gives the server time to start listening before the MIDlet connects. There
        // is no readiness check.
        Thread.sleep(300);
        launch();
    }

    /** Main in the headless host; returns once its canvas is there. */
    private static void launch() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "app.jad", "Main"});
        waitFor("the main canvas", new Callable<Boolean>() {
            public Boolean call() {
                // Both the app's screen and its controller must exist, because canvas()
                // dereferences the screen.
                return AppServices.getScreen() != null && canvas() != null;
            }
        });
    }

    /**
     * Job 3's path from a new install: Continue, the country, the mobile number the server knows, then
     * the PIN on the login screen; returns when the Chats list shows.
     */
    static void login(String mobile, String pin) throws Exception {
        enterMobileNumber(mobile);
        waitScreen(LoginScreen.class);
        enterText(pin, "Done");
        select("Login");
        waitScreen(ChatsScreen.class);
    }

    /** From the welcome screen: Continue, the country, the mobile number (the server checks it), then Continue. */
    static void enterMobileNumber(String mobile) throws Exception {
        waitScreen(WelcomeScreen.class);
        key(LEFT_SOFT);
        waitScreen(SearchScreen.class);
        select("South Africa");
        waitScreen(MobileNumberScreen.class);
        enterText(mobile, "Done");
        // The server must have answered the number check for mobileNumber before Continue is
        // pressed.
        waitServer("> REGFV||mobileNumber|1");
        select("Continue");
    }

    static MainCanvas canvas() {
        return (MainCanvas) AppServices.getScreen().controller;
    }

    /** The screen the canvas shows now. */
    static ListScreen2 screen() {
        return canvas().getParent();
    }

    /** A native lcdui screen (TextBox, ...) when one is on the display instead of the canvas. */
    static Displayable displayed() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key press and release, through the emulator's display as the phone's keypad sends it. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        // Each key or tap is followed by 200 ms so the UI thread can handle it. Long loops of keys
        // therefore take seconds.
        Thread.sleep(200);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(200);
    }

    /** Fires the command of the given label on the native screen (TextBox, ...) shown now. */
    static void command(final String label) throws Exception {
        waitFor("a native screen with the command " + label, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return find(label) != null;
            }
        });
        display().commandAction(find(label), displayed());
        Thread.sleep(200);
    }

    private static Command find(String label) throws Exception {
        Displayable d = displayed();
        // The canvas has no native commands. Returning null here makes command() keep waiting for
        // a native screen.
        if (d == null || d instanceof MainCanvas) {
            return null;
        }
        // getCommands is not public, so it is reached by reflection on Displayable and its result
        // is read as a Vector.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            if (label.equals(((Command) c).getLabel())) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Focuses the text field that shows the label, then enters the text through its editor ("Done"). */
    static void fill(String fieldLabel, String text) throws Exception {
        focus(fieldLabel);
        enterText(text, "Done");
    }

    /** Opens the focused text field's editor with its "Edit" soft key, fills it and confirms it with the command label. */
    static void enterText(String text, String okLabel) throws Exception {
        if (!(displayed() instanceof TextBox)) {
            // The first 20 steps go up and the next 20 go down. If no text field is reached, the
            // left soft key is pressed anyway and the wait below times out.
            for (int i = 0; i < 40 && !(screen().getCurrentItem() instanceof TextFieldItem); i++) {
                key(i < 20 ? UP : DOWN);
            }
            key(LEFT_SOFT);
        }
        waitFor("the text editor", new Callable<Boolean>() {
            public Boolean call() {
                return displayed() instanceof TextBox;
            }
        });
        ((TextBox) displayed()).setString(text);
        command(okLabel);
    }

    /** Types text as the phone's keypad sends it: each character's code. */
    static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Boolean.TRUE.equals treats a null result as not yet. The condition is polled every 100
        // ms until the deadline, then an AssertionError carries the screen dump.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen now: " + describe() + "\n" + text());
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the canvas shows a screen of the given class, and returns it. */
    static <T extends ListScreen2> T waitScreen(final Class<T> type) throws Exception {
        waitFor(type.getName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(screen());
            }
        });
        return type.cast(screen());
    }

    /** Waits until the server has logged a line (received "<" or sent ">") that contains the text. */
    static String waitServer(final String text) throws Exception {
        waitFor("the server line " + text, new Callable<Boolean>() {
            public Boolean call() {
                return serverLog.indexOf(text) >= 0;
            }
        });
        String log = serverLog.toString();
        int at = log.indexOf(text);
        // Returns the whole first logged line that contains the text, not the newest one. Every
        // log line ends in '\n', so the end is always found, and lastIndexOf's -1 on the first
        // line gives 0. Example: in "#x\n#< SPS|258147\n", "SPS|2" returns "#< SPS|258147".
        return log.substring(log.lastIndexOf('\n', at) + 1, log.indexOf('\n', at));
    }

    static String serverLog() {
        return serverLog.toString();
    }

    static String describe() {
        ListScreen2 s = screen();
        return (s == null ? "none" : s.getClass().getName()) + " / display " + displayed();
    }

    /** The open dialog, if any. */
    static ActionMenu dialog() throws Exception {
        java.lang.reflect.Field f = ListScreen2.class.getDeclaredField("currentDialog");
        f.setAccessible(true);
        // currentDialog is static, so it is read with a null instance.
        return (ActionMenu) f.get(null);
    }

    /** Moves the focus with the down (then up) key until the focused item shows the text. */
    static void focus(String text) throws Exception {
        // Tries 40 steps down, then 40 up, and stops at the first item whose strings contain the
        // text. Because this is a substring match over all string fields, a short label can match
        // another item first.
        for (int dir = 0; dir < 2; dir++) {
            for (int i = 0; i < 40; i++) {
                StringBuffer sb = new StringBuffer();
                strings(screen().getCurrentItem(), sb);
                if (sb.indexOf(text) >= 0) {
                    return;
                }
                key(dir == 0 ? DOWN : UP);
            }
        }
        throw new AssertionError("no item shows " + text + ": " + text());
    }

    /** Focuses the item that shows the text and presses fire on it. */
    static void select(String text) throws Exception {
        focus(text);
        key(FIRE);
    }

    /** All the text the screen, its items and its dialog hold, for checks on what the user sees. */
    static String text() throws Exception {
        StringBuffer sb = new StringBuffer();
        ListScreen2 s = screen();
        strings(s, sb);
        for (int i = 0; s != null && i < s.size(); i++) {
            sb.append("\n [").append(i).append("] ");
            strings(s.getItem(i), sb);
        }
        ActionMenu d = dialog();
        if (d != null) {
            sb.append("\n dialog: ");
            strings(d, sb);
            for (int i = 0; i < d.size(); i++) {
                sb.append("\n  [").append(i).append("] ");
                strings(d.getItem(i), sb);
            }
        }
        return sb.toString();
    }

    private static void strings(Object o, StringBuffer sb) throws Exception {
        if (o == null) {
            return;
        }
        // The class name is part of the text, so checks can wait on a class name such as
        // ContactListItem.
        sb.append(o.getClass().getName()).append(':');
        if (o instanceof TextLine2) {
            sb.append(' ').append(((TextLine2) o).getPlainText());
        }
        if (o instanceof ListScreen2) {
            java.lang.reflect.Field f = ListScreen2.class.getDeclaredField("textLines");
            f.setAccessible(true);
            TextLine[] lines = (TextLine[]) f.get(o);
            for (int i = 0; lines != null && i < lines.length; i++) {
                sb.append(' ').append(lines[i].getPlainText());
            }
        }
        // Every non-static String or String[] field, including inherited ones, is written as
        // name=value. This is what checks such as "title=..." and "selectedValue=Work" match.
        for (Class c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        && (f.getType() == String.class || f.getType() == String[].class)) {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v != null) {
                        sb.append(' ').append(f.getName()).append('=').append(v instanceof String[]
                                ? java.util.Arrays.asList((String[]) v).toString() : v);
                    }
                }
            }
        }
    }

    /** Starts only the MIDlet, without the stand-in server (a test that plays the server itself listens first). */
    static synchronized void startAppOnly() throws Exception {
        if (started) {
            return;
        }
        started = true;
        launch();
    }

    /** URLs the app asked the device to open (MIDlet.platformRequest), as MicroEmulator's headless host reports them. */
    private static final Vector<String> openedUrls = new Vector<String>();

    static {
        // Registered when the class loads, before any start, so no URL request the host reports is
        // missed.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    openedUrls.addElement(text.substring(prefix.length()));
                }
            }
        });
    }

    /** Waits until the app has asked the device to open a URL that starts with the prefix, and returns it. */
    static String waitUrl(final String prefix) throws Exception {
        final String[] found = new String[1];
        waitFor("platformRequest(" + prefix + "...)", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < openedUrls.size(); i++) {
                    if (openedUrls.elementAt(i).startsWith(prefix)) {
                        found[0] = openedUrls.elementAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Opens the focused item's menu with the left soft key and chooses the entry of the given label. */
    static void menu(String label) throws Exception {
        ListScreen2 s = screen();
        // A screen with one command fires it with the left soft key directly, without a menu.
        if (s.getCommands() != null && s.getCommands().size() == 1 && label.equals(s.getCommands().getItem(0).getLabel())) {
            key(LEFT_SOFT);
            return;
        }
        // For an item whose menu opens by itself, pressing the left soft key is skipped. The wait
        // is shorter, 5 s.
        if (s.getCurrentItem() != null && s.getCurrentItem().isMenuOpen()) {
            // StatusTicker opens the menu of such an item (a contact) by itself once it stays focused a tick.
            final ListScreen2 shown = s;
            waitFor("the item's own menu", new Callable<Boolean>() {
                public Boolean call() {
                    return shown.isSelectMode();
                }
            }, 5000);
        } else {
            key(LEFT_SOFT);
        }
        StringBuffer labels = new StringBuffer();
        for (int i = 0; s.getCommands() != null && i < s.getCommands().size(); i++) {
            if (label.equals(s.getCommands().getItem(i).getLabel())) {
                java.lang.reflect.Field f = ListScreen2.class.getDeclaredField("popupMenu");
                f.setAccessible(true);
                if (f.get(s) == null) {
                    throw new AssertionError("the menu did not open: " + text());
                }
                // Assumes the popup lists the entries in the order of the commands. The focus
                // steps toward index i, at most 40 keys.
                for (int n = 0; n < 40 && ((ListScreen2) f.get(s)).getFocusedIndex() != i; n++) {
                    key(((ListScreen2) f.get(s)).getFocusedIndex() < i ? DOWN : UP);
                }
                key(FIRE);
                return;
            }
            labels.append(' ').append(s.getCommands().getItem(i).getLabel());
        }
        throw new AssertionError("no menu entry " + label + " among" + labels + ": " + text());
    }

    /**
     * Job 28's path from the Chats list: "Start Chat" -> "New Chat" opens Friends; waits until the friend of the
     * username is listed, focuses it and presses fire ("Chat"); returns on the chat screen.
     */
    static ChatView openChat(final String username) throws Exception {
        waitScreen(ChatsScreen.class);
        // With no commands on Chats, one DOWN is pressed first so that menu() can find "New Chat".
        if (screen().getCommands() == null) {
            key(DOWN);
        }
        menu("New Chat");
        waitScreen(FriendsScreen.class);
        waitFor(username + " in Friends", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < screen().size(); i++) {
                    if (screen().getItem(i) instanceof ContactItem
                            && username.equals(((ContactEntry) ((ContactItem) screen().getItem(i)).getContact()).getUsername())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Only DOWN is pressed, at most 40 times, so the friend must be below the current focus.
        for (int i = 0; i < 40 && !(screen().getCurrentItem() instanceof ContactItem && username.equals(
                ((ContactEntry) ((ContactItem) screen().getCurrentItem()).getContact()).getUsername())); i++) {
            key(DOWN);
        }
        key(FIRE);
        return waitScreen(ChatView.class);
    }

    private static java.io.File fileRoot;

    /**
     * The phone's file system (JSR-75) as MicroEmulator's microemu-jsr-75 gives it, rooted in a fresh temp
     * directory: each subdirectory of the returned one is a root ("file:///<name>/"). Registered once, before or
     * after start; it also sets the system property the emulator sets for a MIDlet on its own class loader.
     */
    static synchronized java.io.File fileRoot() throws Exception {
        // Set up once per JVM. The temp directory is not deleted afterwards.
        if (fileRoot == null) {
            fileRoot = java.nio.file.Files.createTempDirectory("fsroot").toFile();
            java.util.Map<String, String> params = new java.util.HashMap<String, String>();
            params.put("fsRoot", fileRoot.getPath());
            new org.microemu.cldc.file.FileSystem().registerImplementation(params);
            System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        }
        return fileRoot;
    }

    /** The rows of a list as the user reads them; friend-group headers as "[G name (online/total)]", contacts as
     * "[C name status]", other items as "[class text]". */
    static String rows() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < screen().size(); i++) {
            sb.append(row(screen().getItem(i))).append(' ');
        }
        return sb.toString();
    }

    private static String row(ListItem it) throws Exception {
        if (it instanceof ExpandableItem) {
            java.lang.reflect.Field group = ExpandableItem.class.getDeclaredField("group");
            java.lang.reflect.Field prefix = ExpandableItem.class.getDeclaredField("prefix");
            group.setAccessible(true);
            prefix.setAccessible(true);
            // prefix already holds the " (online/total)" part, so it is appended straight after
            // the name.
            return "[G " + ((FriendGroup) group.get(it)).getName() + prefix.get(it) + "]";
        }
        if (it instanceof ProfileRowItem) {
            java.lang.reflect.Field request = ProfileRowItem.class.getDeclaredField("profileItem");
            request.setAccessible(true);
            return "[R " + ((ContactEntry) request.get(it)).getDisplayName() + "]";
        }
        if (it instanceof ContactItem) {
            ContactEntry e = (ContactEntry) ((ContactItem) it).getContact();
            return "[C " + e.getDisplayName() + " " + e.status + "]";
        }
        return "[" + it.getClass().getName() + " " + it.getText() + "]";
    }

    /** Moves the focus until the focused row (as rows() shows it) contains the text. */
    static void focusRow(String text) throws Exception {
        for (int dir = 0; dir < 2; dir++) {
            for (int i = 0; i < 40; i++) {
                if (screen().isSelectMode()) {
                    // Closes the menu first so that rows are read and moved on the list itself.
                    key(RIGHT_SOFT); // a contact's menu StatusTicker opened by itself
                }
                if (row(screen().getCurrentItem()).indexOf(text) >= 0) {
                    return;
                }
                key(dir == 0 ? DOWN : UP);
            }
        }
        throw new AssertionError("no row shows " + text + ": " + rows());
    }

    /** Waits until the list's rows contain the text. */
    static void waitRows(final String text) throws Exception {
        waitFor("a row " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows().indexOf(text) >= 0;
            }
        }, 20000);
    }

    /** Waits until the screen (its items or its dialog) shows the text. */
    static void waitText(final String text) throws Exception {
        waitFor("the text " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return text().indexOf(text) >= 0;
            }
        });
    }

    /** Waits until a dialog is shown over the screen. */
    static void waitDialog() throws Exception {
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return dialog() != null;
            }
        });
    }

    /** The contrast ratio of two rrggbb colours as WCAG 2 reckons it, 1 (none) to 21; 3 reads for bold labels. */
    static double contrast(int a, int b) {
        double x = luminance(a), y = luminance(b);
        // Example: black 0x000000 against white 0xFFFFFF gives (1 + 0.05) / (0 + 0.05) = 21. The
        // order of a and b does not matter.
        return (Math.max(x, y) + 0.05) / (Math.min(x, y) + 0.05);
    }

    private static double luminance(int rgb) {
        double[] weight = {0.2126, 0.7152, 0.0722};
        double l = 0;
        for (int i = 0; i < 3; i++) {
            // The shift is 16, 8, then 0, for red, green and blue. Example: 0x808080 gives c ≈
            // 0.502, then ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216. Since the weights sum to 1, its
            // contrast with white is 1.05 / 0.266 ≈ 3.95.
            double c = (rgb >> (16 - 8 * i) & 255) / 255.0;
            l += weight[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }
}
