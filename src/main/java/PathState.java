/*
 * Holds what a PathMenu caches for one path: title, default text, the list items, the focused
 * index and whether the state has been restored. All access goes through static methods that take
 * the state as their first argument, and each setter returns the value it stored.
 */
import java.util.Vector;

class PathState
{
    private String title;
    private String defaultText;
    private final Vector elements;
    /**
     * -1 means no saved focus; PathMenu restores focus only for other values.
     */
    private int focusedIndex;
    /**
     * Starts false; PathMenu rebuilds its list from this state only once this is true.
     */
    private boolean restored;
    private final PathMenu owner;

    private PathState(PathMenu owner)
    {
        this.owner = owner;

        this.elements = new Vector();
        this.focusedIndex = -1;
        this.restored = false;
    }

    static String setTitle(PathState state, String title)
    {
        state.title = title;

        return title;
    }

    static String setDefaultText(PathState state, String text)
    {
        state.defaultText = text;

        return text;
    }

    static Vector getElements(PathState state)
    {
        return state.elements;
    }

    static boolean setRestored(PathState state, boolean restored)
    {
        state.restored = restored;

        return restored;
    }

    /**
     * The Placeholder argument is ignored; PathMenu calls this constructor with null.
     */
    PathState(PathMenu owner, Placeholder _placeholder)
    {
        this(owner);
    }

    static boolean isRestored(PathState state)
    {
        return state.restored;
    }

    static String getTitle(PathState state)
    {
        return state.title;
    }

    static String getDefaultText(PathState state)
    {
        return state.defaultText;
    }

    static int getFocusedIndex(PathState state)
    {
        return state.focusedIndex;
    }

    static int setFocusedIndex(PathState state, int index)
    {
        state.focusedIndex = index;

        return index;
    }
}
