/**
 * Draws the header row of a friend group. The row shows an open or closed icon on the left, the
 * group name clipped to fit, a prefix string after the name, and at most one status icon on the
 * right. computeHeight must run before paint, because it sets centerY and the text tops for each
 * style. Focus routes the parent's commands to the group itself, and every resize sends the group
 * a "Show/Hide" command.
 */
public class ExpandableItem extends ListItem {
    private int centerY;
    private int selectedTextY;
    private int unselectedTextY;
    private FriendGroup group;
    private String prefix = "";
    private int selectedPrefixWidth;
    private int unselectedPrefixWidth;

    public ExpandableItem(final FriendGroup group) {
        this.group = group;
    }

    public void paint(final Painter g, final int w, final int h, final boolean hasFocus) {
        // A focused row gets a frame; an unfocused one is filled with the notice colour.
        if (hasFocus) {
            drawFrame(g, 0, 0, w, h);
        } else {
            g.setColor(ThemeManager.getNoticeColor());
            g.fillRect(0, 0, w, h);
        }
        ThemeManager.drawIcon(g, group.isOpen() ? 9 : 8, 2, centerY, 6);
        int rightPanelOffset = w - 2;
        // Highlight wins over pending requests; at most one right icon is drawn, reserving
        // getIconSize() plus 2px.
        if (group.hasHighlight()) {
            ThemeManager.drawIcon(g, 10, rightPanelOffset, centerY, 10);
            rightPanelOffset -= getIconSize() + 2;
        }
        else if (group.isPendingRequests()) {
            ThemeManager.drawIcon(g, 12, rightPanelOffset, centerY, 10);
            rightPanelOffset -= getIconSize() + 2;
        }
        // Text starts after a 2px margin, the icon and a 2px gap; with getIconSize() of 16 the
        // name starts at x 20.
        final int bodyOffset = 2 + getIconSize() + 2;
        g.setColor(ThemeManager.getFooterColor());
        int suffixOffset = 0;
        if (hasFocus) {
            // The clip width subtracts the cached prefix width so the prefix still fits before the
            // right icon. The returned value is then used as the x of the prefix.
            suffixOffset = StringUtil.drawClipped(g, group.getName(), bodyOffset, selectedTextY, rightPanelOffset - selectedPrefixWidth, ThemeManager.pickStyle(hasFocus), 20);
        }
        else {
            suffixOffset = StringUtil.drawClipped(g, group.getName(), bodyOffset, unselectedTextY, rightPanelOffset - unselectedPrefixWidth, ThemeManager.pickStyle(hasFocus), 20);
        }
        if (hasFocus) {
            g.drawString(prefix, suffixOffset, selectedTextY, 20);
        }
        else {
            g.drawString(prefix, suffixOffset, unselectedTextY, 20);
        }
    }

    public int computeHeight() {
        // The row fits the taller of the focused font and the icon span, plus 2px above and below.
        // For example, font 14 and icon span 16 give height 20 and centerY 10.
        itemHeight = 2 + Math.max(ThemeManager.pickStyle(true).getHeight(), ThemeManager.getIconSpan()) + 2;
        centerY = itemHeight >> 1;
        // Each style's text is centred on centerY, so a focused font of height 14 in a 20px row
        // gets top 3.
        selectedTextY = centerY - (ThemeManager.pickStyle(true).getHeight() >> 1);
        unselectedTextY = centerY - (ThemeManager.pickStyle(false).getHeight() >> 1);
        return itemHeight;
    }

    public boolean isTappable() {
        return true;
    }

    public void onFocus() {
        super.onFocus();
        parent.setCommandListener(group);
    }

    public void onResize(final int width, final int height) {
        group.handleCommand("Show/Hide");
    }

    public void setPrefix(final String prefix) {
        // A space is placed before the prefix. Widths are measured once per style here so that
        // paint does no measuring.
        this.prefix = new StringBuffer().append(" ").append(prefix).toString();
        selectedPrefixWidth = ThemeManager.pickStyle(true).stringWidth(this.prefix);
        unselectedPrefixWidth = ThemeManager.pickStyle(false).stringWidth(this.prefix);
    }

    public boolean isInteractive() {
        return true;
    }
}
