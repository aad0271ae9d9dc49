/**
 * Immutable pair of strings. NONE is a shared instance holding "-1" in both slots.
 */
public class StringPair {
    public static final StringPair NONE = new StringPair("-1", "-1");

    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
