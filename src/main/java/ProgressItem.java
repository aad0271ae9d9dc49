/**
 * A list row drawn as a speech bubble for either a ShareItem (type 0) or a Screen (type 1). Text,
 * icons and state are read live from the source each paint, and sourceKind places the bubble on
 * the left or right and chooses its colours. When the source reports state 1, a progress bar
 * driven by value and maxValue replaces the text. On focus the source becomes the parent's command
 * listener; onShow hands commands back to a parent that is itself a CommandTarget.
 */
public class ProgressItem extends TextItem {

    /**
     * On a 240-pixel screen the bubble is 168 wide, the usable width is 164, and right-aligned
     * bubbles start at x 67, leaving a 5-pixel right margin.
     */
    private static final int leftColumnWidth = StringUtil.percentOf(DisplayBase2.screenWidth, 70);
    private static final int contentWidth = leftColumnWidth - (2 + 2);
    private int contentAreaHeight;
    private static final int rightX = DisplayBase2.screenWidth - 5 - leftColumnWidth;
    private int contentHeight;
    private int textY;    
    private int iconY;
    private int type;
    private Object source;
    private int sourceKind;    
    private int value;
    private int maxValue;

    public ProgressItem(ShareItem item) {
        super("", -1);
        this.icon = item.getIconType();
        this.type = 0;
        this.source = item;
        // Outgoing shares take kind 1 and are drawn on the right in the alternate colours.
        this.sourceKind = item.isOutgoing() ? 1 : 0;
        this.maxValue = 1;
    }

    public ProgressItem(Screen screen) {
        super("", screen.getIconId());
        this.type = 1;
        this.source = screen;
        this.sourceKind = screen instanceof BinaryMessage ? 1 : 0;
        this.maxValue = 1;
    }

    public void setMaxValue(int maxValue) {
        // Values below 1 are ignored, so maxValue stays at least 1.
        if (maxValue < 1) {
            return;
        }
        this.maxValue = maxValue;
        repaint();
    }

    public void setValue(int value) {
        this.value = value;
        repaint();        
    }

    public Object getSource() {
        return source;
    }

    private int getIconBgColor() {
        switch (sourceKind) {
            case 0:
                return ThemeManager.getSoftKeyColor(0);
            case 1:
                return ThemeManager.getSoftKeyAltColor(DeviceInfo.getTextColor());
            default:
                return 0;
        }
    }

    private int getIconTopColor() {
        switch (sourceKind) {
            case 0:
                return ThemeManager.getSoftKeyFaceColor(0);
            case 1:
                return ThemeManager.getSoftKeyHighlight(DeviceInfo.getTextColor());
            default:
                return 0;
        }
    }

    private int getTextColor() {
        switch (sourceKind) {
            case 0:
                return ThemeManager.getSoftKeyTextColor(0);
            case 1:
                return ThemeManager.getSoftKeyIconColor(DeviceInfo.getTextColor());
            default:
                return 0;
        }
    }

    /**
     * For shares, states 2 and 3 map to state 1, which shows the progress bar; every other state
     * shows text.
     */
    private int getState2() {
        switch (type) {
            case 1:
                return ((Screen) source).getStatusIcon();
            case 0:
                switch (((ShareItem) source).getState()) {
                    case 2:
                    case 3:
                        return 1;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    private int getIconIndex() {
        switch (type) {
            case 1:
                return ((Screen) source).getIconIndex();
            case 0:
                return -1;
            default:
                return -1;
        }
    }

    private int getSecondaryIconIndex() {
        switch (type) {
            case 1:
                return ((Screen) source).getStateIconId();
            case 0:
                return ((ShareItem) source).getStatusIcon();
            default:
                return -1;
        }
    }

    public String getText() {
        switch (type) {
            case 1:
                return ((Screen) source).getText();
            case 0:
                return ((ShareItem) source).getText();
            default:
                return "";
        }
    }

    public void paint(Painter painter, int width, int height, boolean isFocused) {
        int leftX = 5;
        int rightX = ProgressItem.rightX;
        // Kind 0 bubbles start 5 pixels from the left edge and kind 1 bubbles at the right-aligned
        // x.
        int padding = sourceKind == 0 ? leftX : rightX;
        int x = padding;
        int y = 2;

        int bg = isFocused ? ThemeManager.getAccentColor() : getIconBgColor();
        int fg = isFocused ? ThemeManager.getTitleColor() : getIconTopColor();

        StringUtil.drawBubble(painter, x, y, leftColumnWidth, contentAreaHeight, TextLine.margin, bg, fg);

        x += 2;
        y += 2;

        ThemeManager.drawIcon(painter, this.icon, x, iconY, 20);
        x = x + (getIconSize() + 2);

        switch (getState2()) {

            case 0:

                if (getSecondaryIconIndex() != -1) {
                    ThemeManager.drawIcon(painter, getSecondaryIconIndex(), x, iconY, 20);
                    x = x + (ThemeManager.getIconSize() + 2);                    
                }                

                painter.setColor(getTextColor());
                painter.setFont(ThemeManager.getCurrentStyle());
                painter.drawString(getText(), x, textY, 20);
                // x moves to the bubble's right edge so the time text is drawn right-aligned two
                // pixels inside it.
                x = padding + leftColumnWidth;

                if (type == 1) {
                    String timeText = ((Screen) source).getTimeText();
                    if (timeText == null) {
                        break;
                    }
                    painter.setFont(ThemeManager.smallStyle);                    
                    x = x - 2;
                    painter.drawString(timeText, x, centerY - (painter.getFont().getHeight() >> 1), 24);
                }
                break;
            case 1:
                // The bar width leaves room for the leading icon and its gap inside the content
                // width.
                StringUtil.drawProgressBar(painter, x, y, contentWidth - getIconSize() - 2, contentHeight - 1, value, maxValue, isFocused);
                break;
        }


        if (getIconIndex() != -1) {
            // The screen's own icon sits just outside the bubble's left edge.
            ThemeManager.drawIcon(painter, getIconIndex(), padding - 2, iconY, 24);
        }
    }

    public boolean isSelectable() {
        return true;
    }

    public void onClick(int x, int y) {
        ((CommandTarget) source).onSelect();
    }

    public void onFocus() {
        super.onFocus();
        // While focused, the source handles commands. onShow hands them back only if the
        // parent is itself a CommandTarget.
        parent.setCommandListener((CommandTarget) source);
    }

    public void onShow() {
        super.onShow();
        if (parent instanceof CommandTarget) {
            parent.setCommandListener((CommandTarget) parent);
        }
    }

    /**
     * Example: a 14-pixel font and a 16-pixel icon span give contentHeight 16, contentAreaHeight
     * 20, itemHeight 24, centerY 12, iconY 4 and textY 5.
     */
    protected int computeHeight() {
        int font = ThemeManager.getCurrentStyle().getHeight();
        contentHeight = Math.max(font, ThemeManager.getIconSpan());        
        contentAreaHeight = (2 + contentHeight + 2);
        itemHeight = (2 + contentAreaHeight + 2);
        centerY = itemHeight >> 1;
        iconY = centerY - (ThemeManager.getIconSpan() >> 1);
        textY = centerY - (font >> 1);
        return itemHeight;
    }
}
