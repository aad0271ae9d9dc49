/**
 * Shows a text row with an optional check icon at its right edge and reports activation to one
 * listener. When the row takes focus, it registers itself as the parent's command target. After
 * that, a menu command goes through handleCommand and a select goes through onSelect, and both
 * call listener.onItemAction(this) when a listener is set. The item can also hold a
 * caller-supplied object.
 */
public class CheckItem extends TextItem implements CommandTarget {
    protected ItemListener listener;
    private boolean checked;
    private boolean highlightBackground;
    private Object userData;

    public CheckItem(final String name, final int icon, final ItemListener listener) {
        this(name, name, icon, false, false, listener);
    }

    public CheckItem(final String name, final int icon, final boolean checked, final ItemListener listener) {
        this(name, name, icon, checked, false, listener);
    }

    public CheckItem(final String text, final String name, final int icon, final ItemListener listener) {
        this(text, name, icon, false, false, listener);
    }

    /**
     * The displayed text and the label can differ here; the shorter constructors pass the same
     * string for both.
     */
    public CheckItem(final String text, final String name, final int icon, final boolean checked, final boolean highlightBackground, final ItemListener listener) {
        super(text, icon);
        setText(text);
        label = name;
        this.checked = checked;
        this.highlightBackground = highlightBackground;
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(final boolean checked) {
        // A refresh happens only on a real change, so calling setChecked(true) on an already
        // checked item does no redraw.
        if (this.checked != checked) {
            this.checked = checked;
            refresh();
        }
    }

    public void paint(final Painter g, final int w, final int h, final boolean hasFocus) {
        // Painting uses the alternate style and passes highlightBackground, so an unfocused item
        // can still get a filled background. The check icon is added on top only while checked.
        super.paint(g, w, h, hasFocus, ThemeManager.pickStyleAlt(hasFocus), highlightBackground);
        if (checked) {
            ThemeManager.drawIcon(g, 10, w - 5, centerY, 10);
        }
    }

    public void onFocus() {
        super.onFocus();
        parent.setCommandListener(this);
    }

    public void handleCommand(final String command) {
        // With a null listener, commands and selects are silently dropped.
        if (listener != null) {
            listener.onItemAction(this);
        }
    }

    public void onSelect() {
        if (listener != null) {
            listener.onItemAction(this);
        }
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(final Object data) {
        userData = data;
    }
}
