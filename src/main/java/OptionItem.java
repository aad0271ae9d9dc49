/**
 * Menu row with an icon at the left, clipped text and an optional right-hand icon. The
 * constructor's index selects icon ids from two parallel tables: keyCodes when the row is shown
 * and defaultKeys when it is focused. computeHeight extends TextItem's layout with one text offset
 * per style, each centred on centerY.
 */
public class OptionItem extends TextItem {
    /**
     * Both tables are indexed by the constructor's index, so the index must be 0 to 8, or the
     * super call throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] defaultKeys = {2, 0, 25, 1, 49, 7, 13, 5, 43};
    private static final int[] keyCodes = {4002, 4000, 4025, 4001, 4049, 4007, 4013, 4005, 4043};

    private int index;
    private boolean checkable;
    private int rightIcon = -1;

    private int selectedTextY;

    private int normalTextY;

    private CommandTarget listener;

    public OptionItem(String text, int index, CommandTarget listener) {
        super(text, keyCodes[index]);
        this.listener = listener;
        this.index = index;
        this.label = "Select";
        addMenuLabel(text);
    }

    public void onShow() {
        super.onShow();
        this.icon = keyCodes[this.index];
    }

    public void onFocus() {
        this.parent.setCommandListener(this.listener);
        // Only a row whose current icon is 4001 takes this branch. It keeps that icon unless
        // DeviceInfo.getStarLevel returns something other than -1, in which case the star icon for
        // that level replaces it.
        if (this.icon == 4001) {
            int keyIndex = DeviceInfo.getStarLevel();
            if (keyIndex != -1) {
                this.icon = StringUtil.getStarIconId(keyIndex);
                return;
            }
            return;
        }
        this.icon = defaultKeys[this.index];
    }

    protected int computeHeight() {
        super.computeHeight();
        this.selectedTextY = this.centerY - (ThemeManager.pickStyle(true).getHeight() >> 1);
        this.normalTextY = this.centerY - (ThemeManager.pickStyle(false).getHeight() >> 1);
        return this.itemHeight;
    }

    public void paint(Painter painter, int width, int height, boolean selected) {
        if (selected) {
            drawFrame(painter, 0, 0, width, height);
        }
        int rightWidth = width - 4;
        // A checkable row recomputes its right icon on every paint from the conversation store's
        // unread state, which overrides any value set through setRightIcon.
        if (this.checkable) {
            if (ConversationStore.getInstance().hasUnread()) {
                this.rightIcon = 10;
            } else {
                this.rightIcon = -1;
            }
        }
        if (this.rightIcon != -1) {
            ThemeManager.drawIcon(painter, this.rightIcon, rightWidth, this.centerY, 10);
            // When a right icon is drawn, the text width shrinks by the icon size plus 2.
            rightWidth -= ListItem.getIconSize() + 2;
        }
        ThemeManager.drawIcon(painter, this.icon, 2, this.centerY, 6);
        painter.setColor(ThemeManager.getDisabledColor());
        if (selected) {
            StringUtil.drawClipped(painter, this.text, 2 + ListItem.getIconSize() + 2, this.selectedTextY, rightWidth, ThemeManager.pickStyle(selected), 20);
        } else {
            StringUtil.drawClipped(painter, this.text, 2 + ListItem.getIconSize() + 2, this.normalTextY, rightWidth, ThemeManager.pickStyle(selected), 20);
        }
    }

    public void setRightIcon(int iconIndex) {
        if (this.rightIcon == iconIndex) {
            return;
        }
        this.rightIcon = iconIndex;
        requestBottomRedraw();
    }

    public void setCheckable() {
        this.checkable = true;
    }
}
