import java.util.Enumeration;
import java.util.Vector;

/**
 * Vector of ChoiceOption entries; getItem casts and throws on any other element type.
 */
public class ItemList {

    private Vector items;

    /**
     * Creates an item list backed by the given vector.
     */
    public ItemList(Vector items) {
        // Shares the vector given, not a copy, so changes on either side are visible to both.
        this.items = items;
    }

    /**
     * Creates an empty item list.
     */
    public ItemList() {
        this.items = new Vector(1, 1);
    }

    /**
     * Retrieve a specific item by zero-based index.
     */
    public ChoiceOption getItem(int index) {
        return ((ChoiceOption) this.items.elementAt(index));
    }

    public int size() {
        return this.items.size();
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    public Enumeration elements() {
        return this.items.elements();
    }

    /**
     * Retrieve the label of the first menu item in this menu.
     */
    public String getFirstTitle() {
        // Throws on an empty list.
        return ((ChoiceOption) this.items.elementAt(0)).getLabel();
    }

    public String getTitle() {
        // A single item's label is used as the title; any other count, zero included, gives
        // "Menu".
        if (size() == 1) {
            return getFirstTitle();
        } else {
            return "Menu";
        }
    }

    public void addItem(String s) {
        this.items.addElement(new ChoiceOption(s));
    }

    public void addSeparator() {
        this.items.addElement(ChoiceOption.SEPARATOR);
    }

}
