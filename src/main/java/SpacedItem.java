/**
 * Spacing counter tied to a screen target. Spacing starts at 5 and grows by 5 on each advance
 * while count stays below 4, so it tops out at 15. For example, advances take count 1→2→3→4 and
 * spacing 5→10→15→15. reduceSpacing steps back by 5 but never below 0.
 */
public class SpacedItem {

    private ScreenBase target;
    private int id;
    private int count;
    private int spacing;


    public SpacedItem(ScreenBase target, int id) {
        this.id = id;
        this.target = target;
        count = 1;
        spacing = 0;
        addSpacing();
    }

    private void addSpacing() {
        spacing += 5;
    }

    public void reduceSpacing() {
        if (spacing == 0) return;
        spacing -= 5;
    }

    /**
     * Returns -1 when there is no target, and the target's start time otherwise.
     */
    public long getTimestamp() {
        if (target == null) {
            return -1L;
        }
        return target.getStartTime();
    }

    public void advance() {
        if (++count < 4) {
            addSpacing();
        }
    }

    /**
     * The two getters only cast, so the target must really be of the requested type.
     */
    public ConfirmableBuddy getTargetAsBuddy() {
        return (ConfirmableBuddy) target;
    }

    public MediaItemBase getTargetAsMedia() {
        return (MediaItemBase) target;
    }

    public int getId() {
        return id;
    }

    public int getSpacing() {
        return spacing;
    }

}
