/**
 * Contract for objects that compare themselves to another object, returning an int.
 */
public interface Sortable {
    public int compareTo(Object other);
}
