/**
 * A named field whose value can be set, validated, read and cleared.
 */
public interface DateItem {
    String getName();
    void setValue(byte b, final String s);
    boolean isValid();
    String getValue();
    void clearValue();
    void edit();
}
