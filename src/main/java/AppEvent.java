/*
 * Application events that each carry an int type code and an optional payload. Static factories
 * pack their arguments into an int array, an Object array or a single object. Receivers read the
 * payload back through typed getters that only cast, so a receiver must pick the getter that
 * matches the factory that built the event. Five payload-less instances are created once and
 * shared by every user of the class.
 */
import javax.microedition.lcdui.Command;

public class AppEvent {

    public static AppEvent SHOW_EVENT_109;
    public static AppEvent SHOW_EVENT_58;
    public static AppEvent SHOW_EVENT_59;
    public static AppEvent SHOW_EVENT_67;
    public static AppEvent SHOW_EVENT_108;

    static {
        SHOW_EVENT_109 = new AppEvent(109);
        SHOW_EVENT_58 = new AppEvent(58);
        SHOW_EVENT_59 = new AppEvent(59);
        SHOW_EVENT_67 = new AppEvent(67);
        SHOW_EVENT_108 = new AppEvent(108);
    }

    /**
     * Receivers branch on this code, and no range is enforced. Each factory below fixes its own
     * code, for example 11, 13 and 17 for the pair events.
     */
    protected int type;
    protected Object payload;
    protected EventListener handler;
    public AppEvent(int t) {
        type = t;
    }

    public AppEvent(int t, Object p) {
        type = t;
        payload = p;
    }

    public int getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * Builds a type-11 event whose payload is a fresh int[2] in argument order. For example,
     * pairEvent11(3, 7) yields getType() == 11 and getInts() == {3, 7}.
     */
    public static AppEvent pairEvent11(int first, int second) {
        AppEvent event = new AppEvent(11);
        int[] pair = new int[2];
        pair[0] = first;
        pair[1] = second;
        event.setPayload(pair);
        return event;
    }

    public static AppEvent pairEvent13(int first, int second) {
        AppEvent event = new AppEvent(13);
        int[] pair = new int[2];
        pair[0] = first;
        pair[1] = second;
        event.setPayload(pair);
        return event;
    }

    public static AppEvent emptyEvent10() {
        return new AppEvent(10);
    }

    /**
     * Builds a type-19 event whose payload is an int[4] holding a, b, c and d in that order.
     */
    public static AppEvent quadEvent(int a, int b, int c, int d) {
        AppEvent event = new AppEvent(19);
        int[] quad = new int[4];
        quad[0] = a;
        quad[1] = b;
        quad[2] = c;
        quad[3] = d;
        event.setPayload(quad);
        return event;
    }

    /**
     * Builds a type-18 event whose payload is an int[8] in argument order, read with getInts.
     */
    public static AppEvent octetEvent(int a, int b, int c, int d, int e, int f, int g, int h) {
        AppEvent event = new AppEvent(18);
        int[] octet = new int[8];
        octet[0] = a;
        octet[1] = b;
        octet[2] = c;
        octet[3] = d;
        octet[4] = e;
        octet[5] = f;
        octet[6] = g;
        octet[7] = h;
        event.setPayload(octet);
        return event;
    }

    public void setPayload(Object p) {
        payload = p;
    }

    public static AppEvent pairEvent17(int first, int second) {
        AppEvent event = new AppEvent(17);
        int[] pair = new int[2];
        pair[0] = first;
        pair[1] = second;
        event.setPayload(pair);
        return event;
    }

    public static AppEvent screenEvent(ListScreen2 screen) {
        AppEvent event = new AppEvent(31);
        event.setPayload(screen);
        return event;
    }

    public static AppEvent emptyEvent15() {
        return new AppEvent(15);
    }

    /**
     * Unboxes the payload as an Integer. An int[] payload from the pair factories throws
     * ClassCastException, and a missing payload, as from emptyEvent10, throws
     * NullPointerException.
     */
    public int getInt() {
        return (Integer) payload;
    }

    public int[] getInts() {
        return (int[]) payload;
    }

    public Object[] getObjects() {
        return (Object[]) payload;
    }

    public String[] getStrings() {
        return (String[]) payload;
    }

    public ListScreen2 getScreen() {
        return (ListScreen2) payload;
    }

    /**
     * Payload is Object[2] {source, command}, read back with getObjects. It is assigned directly,
     * which has the same effect as setPayload.
     */
    public static AppEvent commandEvent(DialogListener source, Command command) {
        AppEvent event = new AppEvent(45);
        Object[] data = new Object[2];
        data[0] = source;
        data[1] = command;
        event.payload = data;
        return event;
    }

    public static AppEvent shareEvent(ShareItem item) {
        AppEvent event = new AppEvent(53);
        event.setPayload(item);
        return event;
    }

    public static AppEvent fieldEvent(DateItem field) {
        AppEvent event = new AppEvent(54);
        event.setPayload(field);
        return event;
    }

    public static AppEvent itemEvent(ListItem item) {
        AppEvent event = new AppEvent(57);
        event.setPayload(item);
        return event;
    }

    /**
     * Wraps a ListItem like itemEvent, but with type 43 instead of 57, so receivers can tell the
     * two cases apart by type alone.
     */
    public static AppEvent itemEventNoId(ListItem item) {
        return new AppEvent(43, item);
    }

    public static AppEvent emptyEvent85() {
        return new AppEvent(85);
    }

    public static AppEvent emptyEvent88() {
        return new AppEvent(88);
    }

    /**
     * Builds a type-114 event that carries the callback itself as its payload.
     */
    public static final AppEvent dataEvent(ValueCallback callback) {
        AppEvent event = new AppEvent(114);
        event.payload = callback;
        return event;
    }

    public EventListener getHandler() {
        return handler;
    }

    /**
     * Delegates to Object's default text, so neither the type nor the payload appears in the
     * output.
     */
    public String toString() {
        return super.toString();
    }
}
