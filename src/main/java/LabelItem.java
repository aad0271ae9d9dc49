/**
 * List row base that keeps a label and a text. Disabling the row makes getLabel return null, and
 * changing either the flag or the label asks the parent screen to redraw its commands.
 */
public abstract class LabelItem extends ListItem {
    private boolean enabled = true;
    protected String label;
    protected String text;

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        requestCommandRedraw();
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public void setLabel2(String label) {
        this.label = label;
        requestCommandRedraw();
    }

    public final String getLabel() {
        if (!isEnabled()) {
            return null;
        }
        return this.label;
    }

    public String getText() {
        return this.text;
    }

    public String toString() {
        return super.toString();
    }
}
