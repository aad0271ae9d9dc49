/**
 * List item that draws nothing and is a quarter of the current style's height tall.
 */
public class SpacerItem extends ListItem {

    public void paint(Painter p, int width, int height, boolean fg) {
        // nop
    }

    protected int computeHeight() {
        return ThemeManager.getCurrentStyle().getHeight() >> 2;
    }
}
