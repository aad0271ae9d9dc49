/**
 * Plain-text row holding a single line. createWrapped splits text to fit the screen less 2 pixels
 * on each side and appends one row per line to the screen. It can give every row the same menu
 * labels, and it returns the first row, or null when the wrap yields no lines.
 */
public class TextItem2 extends LabelItem {
    private TextItem2(String text) {
        this.text = text;
    }

    public int computeHeight() {
        return ThemeManager.getPlainStyle().getHeight();
    }

    public void paint(Painter painter, int width, int height, boolean selected) {
        painter.setFont(ThemeManager.getPlainStyle());
        painter.setColor(ThemeManager.palette[0]);
        painter.drawString(text, 2, 0, 0);
    }

    public static TextItem2 create(String text, ListScreen2 screen) {
        return createWrapped(text, screen, null);
    }

    public static TextItem2 createWrapped(String text, ListScreen2 screen, String[] menuLabels) {
        String[] lines = StringUtil.wrapLines(text, ThemeManager.getPlainStyle(), 2, DisplayBase2.screenWidth - 2 - 2);
        TextItem2 first = null;
        for (int i = 0; i < lines.length; i++) {
            TextItem2 item = new TextItem2(lines[i]);
            if (first == null) {
                first = item;
            }
            // Each line gets its own copy of the labels, so any row of the paragraph offers the
            // same choices.
            if (menuLabels != null) {
                for (int j = 0; j < menuLabels.length; j++) {
                    item.addMenuLabel(menuLabels[j]);
                }
            }
            screen.appendItem(item);
        }
        return first;
    }
}
