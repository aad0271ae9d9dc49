/**
 * List row showing an icon, or an empty avatar-sized box when there is none, with a clipped title
 * and one subtitle line beside it. computeHeight, reached through ListItem.getHeight, sizes the
 * row and fills the vertical offsets that paint uses, so paint relies on a height having been
 * computed first. setIcon clears the cached height so the next layout uses the new icon's size.
 */
public class IconLabelItem extends ListItem {
    private static final Font2 titleFont = ThemeManager.smallStyle;
    private static final Font2 detailFont = ThemeManager.smallStylePress;
    /**
     * These offsets are shared by every instance, and -1 means not yet computed. They are set only
     * once, from the first row measured, so later rows with a different icon height reuse that
     * first row's icon position.
     */
    private static int iconY = -1;
    private static int textY = -1;
    private static int baseY = -1;
    private int subtextY;
    private int baselineY;
    private PixelImage icon;
    private String text;
    private TextLine subtext;

    public IconLabelItem(PixelImage icon, String text, String subtitle) {
        this.icon = icon;
        this.text = text;
        this.subtext = TextLine.firstLine(subtitle, titleFont);
    }

    public void setIcon(PixelImage icon) {
        this.icon = icon;
        resetHeight();
        repaint();
    }

    public void paint(Painter painter, int width, int height, boolean selected) {

        if (selected) {
            drawFrame(painter, 0, 0, width, height);
        } else {
            painter.setColor(ThemeManager.getWarnColor());
            painter.drawLine(0, height, width, height);
        }

        int iconX = 2;
        int textWidth = width - 4;

        int textX;
        if (icon == null) {
            painter.setColor(ThemeManager.getTextColorCopy());
            painter.drawRect(iconX, iconY, ThemeManager.avatarSize - 1, ThemeManager.avatarSize - 1);
            textX = iconX + ThemeManager.avatarSize;
        } else {
            painter.drawImage(icon, iconX, iconY, 0x14);
            painter.setColor(ThemeManager.getTextColorCopy());
            painter.drawRect(iconX, iconY, icon.getWidth() - 1, icon.getHeight() - 1);
            textX = iconX + icon.getWidth();
        }
        textX += 4;

        painter.setColor(ThemeManager.getDisabledColor());
        StringUtil.drawClipped(painter, text, textX, textY, textWidth, ThemeManager.pickStyle(true), 0x14);

        // The end x passed below works out to textX + textWidth - 2 - textX, which is width - 6,
        // so a 176-pixel row stops the subtitle at x 170.
        int subtextWidth = textWidth - 2 - textX;
        painter.setColor(ThemeManager.getDisabledColor());
        StringUtil.drawTextLine(painter, subtext, textX, baseY, subtextY, textX + subtextWidth);
    }

    public int computeHeight() {
        int titleHeight = ThemeManager.pickStyle(true).getHeight();
        int rowHeight = titleHeight;
        int totalHeight = rowHeight + 2 + subtext.getHeight();
        int iconHeight = ThemeManager.avatarSize;
        if (icon != null) {
            iconHeight = icon.getHeight();
        }
        // The row adds 3 pixels of padding above and below the taller of the icon and the
        // title-plus-subtitle block. For example, title 14 plus 2 plus subtitle 12 gives 28, so a
        // 32-pixel icon wins and the row is 38.
        if (totalHeight < iconHeight) {
            itemHeight = 3 + iconHeight + 3;
        } else {
            itemHeight = 3 + totalHeight + 3;
        }
        if (textY == -1) {
            iconY = itemHeight - iconHeight >> 1;
            textY = 3 + (rowHeight - titleHeight >> 1);
            baseY = textY + rowHeight + 2;
        }
        subtextY = baseY - subtext.getBaseline();
        baselineY = baseY + subtext.font.getBaselinePosition();

        return itemHeight;
    }

    public boolean isTappable() {
        return true;
    }

    public boolean isInteractive() {
        return true;
    }
}
