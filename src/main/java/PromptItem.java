/**
 * Prompt row built only through the static factories: an icon, a clipped title and, when the value
 * is not null, subtitle lines wrapped once at construction. paint draws a box inset by one pixel,
 * then the icon, the title and the lines. computeHeight stacks 6 pixels of padding and the taller
 * of icon and title, then 2 pixels and every subtitle line, and records the icon's vertical
 * offset.
 */
public class PromptItem extends ListItem {
    private String title;
    private TextLine[] subtitleLines;
    private int iconId;
    private int iconY;
    private int textX;

    private PromptItem(int iconId, String title, String subtitle) {
        this.textX = 3 + getIconSize() + 4;
        this.iconId = iconId;
        this.title = title;
        if (subtitle != null) {
            // The wrap is given the text column's x and the screen width remaining to its right.
            this.subtitleLines = TextLine.wrapText(subtitle, ThemeManager.smallStyle, this.textX, DisplayBase2.screenWidth - this.textX);
        }
    }

    public void paint(Painter painter, int width, int height, boolean selected) {
        int top = 0;
        int left2 = 1;
        // The variables named top and left2 are passed as x and y: the fill lands at x 1, y 2 with
        // height argument itemHeight - 4, and the border at x 0, y 1 with itemHeight - 3. For
        // example, a 30-pixel row gives 26 and 27.
        int innerHeight = (this.itemHeight - 1) - 1;
        left2++;
        top++;
        painter.setColor(ThemeManager.getScrollbarThumbColor());
        painter.fillRect(top, left2, width - 2, innerHeight - 2);
        top--;
        int top2 = left2 - 1;
        painter.setColor(ThemeManager.getScrollbarBorderColor());
        painter.drawRect(top, top2, width - 1, innerHeight - 1);
        int top3 = top2 + 1;
        int left3 = top + 1;
        int left4 = left3 + 2;
        ThemeManager.drawIcon(painter, this.iconId, left4, this.iconY, 20);
        // This works out to 3 + icon size + 4, the same column as textX used for wrapping.
        int left5 = left4 + (ListItem.getIconSize() + 4);
        int top4 = top3 + 1;
        painter.setColor(ThemeManager.getScrollbarTrackColor());
        StringUtil.drawClipped(painter, this.title, left5, top4, ((width - left5) - 2) - 1, ThemeManager.getCurrentStyle(), 20);
        if (this.subtitleLines != null) {
            int top5 = top4 + ThemeManager.getCurrentStyle().getHeight() + 2;
            int left6 = painter.getTranslateX();
            StringUtil.drawLabelLines(painter, this.subtitleLines, left6, top5, width, selected);
        }
    }

    public int computeHeight() {
        int iconSpan = ThemeManager.getIconSpan();
        this.width = (DisplayBase2.screenWidth - 0) - 0;
        this.itemHeight = 6;
        this.itemHeight += Math.max(iconSpan, ThemeManager.getCurrentStyle().getHeight());
        // The icon is centred in the first block, padding included. For example, 6 + max(16, 14) =
        // 22 gives iconY (22 - 16) >> 1 = 3.
        this.iconY = this.itemHeight - iconSpan >> 1;
        if (this.subtitleLines != null) {
            this.itemHeight += 2;
            for (int i = 0; i < this.subtitleLines.length; i++) {
                this.itemHeight += this.subtitleLines[i].getHeight();
            }
        }
        return this.itemHeight;
    }

    public static ListItem createNewProfilePhoto() {
        return new PromptItem(27, "New Profile Photo", null);
    }

    public static ListItem createNewAlbumPhoto() {
        return new PromptItem(27, "New Album Photo", null);
    }

    public static ListItem createRelationship(String oldVal) {
        return new PromptItem(29, "New Relationship:", oldVal);
    }

    public static ListItem createStatus(String oldVal) {
        return new PromptItem(28, "New Status:", oldVal);
    }

    public static ListItem createDisplayName(String oldVal) {
        return new PromptItem(27, "Display Name:", oldVal);
    }
}
