/**
 * A tappable menu entry that draws its text inside a rounded box centred on the screen, with an
 * extra outline when focused. computeHeight derives the box, width and item height from the label
 * font, and paint reuses those sizes. Focus and show events set or clear the checked flag and send
 * command 2 to the current screen.
 */
public class ActionItem extends TextButton {

    /**
     * One font, shared by every instance, is used both to measure the label in computeHeight and
     * to draw it in paint, so the two always agree.
     */
    private static final Font2 labelFont = ThemeManager.smallStyle;
    private int itemY;
    private String text;
    private boolean checked;

    public ActionItem(String text, ItemListener listener) {
        super(text, listener);
        this.text = text;                
        // Runs after text is assigned because the sizes are measured from the text; a null text
        // would fail in stringWidth.
        computeHeight();
    }

    public ActionItem(String text) {
        this(text, null);
    }
        
    public void setListener(ItemListener listener){
    	this.listener = listener;
    }

    public int computeHeight() {
        // With a label 40 pixels wide and a 12-pixel font: boxWidth 52, boxHeight 16, width 58 and
        // itemHeight 22.
        boxWidth = (6 + labelFont.stringWidth(text) + 6);
        boxHeight = 2 + labelFont.getHeight() + 2;

        width = 3 + boxWidth + 1 + 2;
        centerText();
        return itemHeight = 3 + boxHeight + 1 + 2;
    }

    public void paint(Painter painter, int width, int height, boolean focused) {
        // The height argument is the item's y offset here; it is saved so getItemY can report
        // where the item was last painted.
        this.itemY = height;
        
            painter.setColor(ThemeManager.getTabBackgroundColor(this));
            // The box is centred by taking half of the full item width (3 + boxWidth + 1 + 2), the
            // same sum stored in width, away from the screen's half width.
            StringUtil.fillRoundRect(painter, DisplayBase2.halfWidth - (3 + boxWidth + 1 + 2 >> 1), height + 2 + 1, boxWidth, boxHeight, 2);
        

        if (text != null) {
        	painter.setFont(labelFont);
        	painter.setColor(ThemeManager.getTabTextColor(this));
            painter.drawString(text, DisplayBase2.halfWidth - 3, height + 2 + 1 + 2, 17);
        }
        
        if (focused) {
            painter.setColor(ThemeManager.getTabIconColor(this));
            
            // The focus outline sits one pixel outside the normal frame on every side, which is
            // why it is three pixels larger in each dimension.
            StringUtil.drawRoundRect(painter, DisplayBase2.halfWidth - (3 + boxWidth + 1 + 2 >> 1) - 1, height + 2 - 1, boxWidth + 1 + 1 + 1, boxHeight + 1 + 1 + 1, 2);
        } else {
            painter.setColor(ThemeManager.getTextColorCopy());
        }

        // The inner frame is drawn in both states, in the focus colour or the plain text colour
        // chosen just above.
        StringUtil.drawRoundRect(painter, DisplayBase2.halfWidth - (3 + boxWidth + 1 + 2 >> 1), height + 2, boxWidth + 1, boxHeight + 1, 2);

    }    

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Gaining and losing focus both update checked and send command 2.
     */
    public void onFocus() {
        setChecked(true);
        AppServices.getScreen().sendCommand(2);
    }

    public void onShow() {
        setChecked(false);
        AppServices.getScreen().sendCommand(2);
    }

    public String getText() {
        return text;
    }

    public int getItemY() {
        return itemY;
    }

    public int getItemX() {
        // Returns the inherited textX and not a value kept by this class.
        return textX;
    }

    public boolean isClickable() {
        return true;
    }
}
