/**
 * A list row whose text is wrapped once, in the constructor, to the screen width minus margins and
 * icon. The six-argument form labels a field as "Get name (type)" and keeps owner, type and value
 * for whoever handles the action. Every focus, command, select, tap and menu check depends on
 * selectable, and activation is sent to the AppCommandHandler singleton.
 */
public class GetterItem extends LabelItem implements CommandTarget {
    private byte type;
    private int icon;
    private String owner;
    private String fieldName;
    private String fieldType;
    private String value;
    private String[] wrappedLines;
    private boolean selectable;

    public GetterItem(final String text) {
        selectable = true;
        this.text = text;
        // The wrap width is the screen width minus three 2px gaps and the icon size; a 240px
        // screen with 16px icons wraps at 218.
        wrappedLines = StringUtil.wrapLines(text, ThemeManager.pickStyleAlt(true), 0, DisplayBase2.screenWidth - 2 - 2 - 2 - getIconSize());
    }

    public GetterItem(final String text, final int icon, final boolean selectable) {
        // The one-argument constructor leaves icon at 0, not -1, so computeHeight still reserves
        // icon height for it.
        this(text);
        this.icon = icon;
        this.selectable = selectable;
    }

    public GetterItem(final byte type, final String owner, final int icon, final String fieldType, final String fieldName, final String value) {
        // For fieldName "score" and fieldType "int" the text is "Get score (int)"; selectable
        // comes out true through this(text).
        this(new StringBuffer().append("Get ").append(fieldName).append(" (").append(fieldType).append(")").toString());
        this.type = type;
        this.owner = owner;
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.value = value;
        this.icon = icon;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public byte getType() {
        return type;
    }

    public String getOwner() {
        return owner;
    }

    public String getValue() {
        return value;
    }

    public void paint(final Painter painter, final int width, final int height, final boolean hasFocus) {
        if (hasFocus && selectable) {
            drawFrame(painter, 0, 0, width, height);
        }
        // Style and colour depend on focus and selectable together, so a focused row that is not
        // selectable is drawn like an unfocused one.
        final Font2 font = ThemeManager.pickStyleAlt(hasFocus && selectable);
        painter.setFont(font);
        final int top = (itemHeight >> 1) - (font.getHeight() >> 1);
        ThemeManager.drawIcon(painter, icon, 2, top, 20);
        painter.setColor(hasFocus && selectable ? ThemeManager.getDimColor() : ThemeManager.getDisabledColor());
        // Lines start at 2 plus half of any extra icon span over font height, read as (max -
        // height) >> 1. For example, span 16 and font 12 give y 4.
        StringUtil.drawLines(painter, wrappedLines, 2 + getIconSize() + 2, 2 + (Math.max(font.getHeight(), ThemeManager.getIconSpan()) - font.getHeight() >> 1), 0, 20);
    }

    public int computeHeight() {
        final Font2 font = ThemeManager.pickStyleAlt(true);
        // Three wrapped lines of a 12px font give height 40. The height is raised to icon span
        // plus 4 when that is larger.
        itemHeight = 2 + wrappedLines.length * font.getHeight() + 2;
        if (icon != -1) {
            final int top = 2 + ThemeManager.getIconSpan() + 2;
            if (top > itemHeight) {
                itemHeight = top;
            }
        }
        return itemHeight;
    }

    public void onFocus() {
        if (selectable) {
            super.onFocus();
            parent.setCommandListener(this);
        }
    }

    public void handleCommand(final String command) {
        if (selectable) {
            onSelect();
        }
    }

    public void onSelect() {
        if (selectable) {
            AppCommandHandler.getInstance().onItemAction(this);
        }
    }

    public boolean isTappable() {
        return selectable;
    }

    /**
     * The menu is built fresh on each call with one fixed entry, whatever the item holds.
     */
    public ItemList getMenu() {
        final ItemList result = new ItemList();
        result.addItem("Get GoCredits");
        return result;
    }

    public boolean hasMenu() {
        return selectable;
    }
}
