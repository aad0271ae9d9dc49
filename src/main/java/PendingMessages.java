import java.util.Vector;

/**
 * Server lines carried at the end of a contact-list packet, each in the text framing
 * "CODE\1field...;\n". They name contacts the same packet adds, so they are held until the
 * contact is in place and then dispatched like lines read from the socket.
 */
public final class PendingMessages {

    private static final Vector lines = new Vector();

    public static void load(String msgs) {
        int start = 0;
        int end;
        while ((end = msgs.indexOf(";\n", start)) != -1) {
            if (end > start) {
                lines.addElement(msgs.substring(start, end));
            }
            start = end + 2;
        }
        if (start < msgs.length()) {
            lines.addElement(msgs.substring(start));
        }
    }

    public static void process() {
        while (!lines.isEmpty()) {
            String line = (String) lines.firstElement();
            lines.removeElementAt(0);
            // As on the event thread, a line that fails is dropped and the rest still run.
            try {
                CommandDispatcher.getInstance().dispatch(StringUtil.split(line, "\u0001"));
            } catch (Throwable t) {
            }
        }
    }

    public static void clear() {
        lines.removeAllElements();
    }
}
