/*
 * Stand-in for a JSR-75 contact (see PIM): the name under the NAME (106) and FORMATTED_NAME (105)
 * fields, the number under TEL (115).
 */
package javax.microedition.pim;

public class PIMItem {

    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    private final String name;
    private final String number;

    PIMItem(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getString(int field, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        switch (field) {
            // NAME gives a plain string here; JSR-75 reads it only through getStringArray.
            case NAME:
            case FORMATTED_NAME:
                return name;
            case TEL:
                return number;
            default:
                throw new IllegalArgumentException("field " + field);
        }
    }

    public String[] getStringArray(int field, int index) {
        return new String[] {getString(field, index)};
    }
}
