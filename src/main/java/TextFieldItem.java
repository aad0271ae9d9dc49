/*
 * A list item for text entry that works in one of two ways, chosen by Settings.isLes(): inline
 * editing in a MultiTapTextField that receives key events directly, or a full-screen MIDP TextBox
 * opened on select or key press, whose Done and Back commands copy the text back. Three static
 * TextBoxes (plain, numeric, phone) are shared by all instances, and the mode setters choose which
 * one opens. Text changes pass through onTextChanged, which rewraps lines, notifies the
 * ActionListener and triggers a relayout when the line count changes. computeHeight sizes the item
 * from the optional label lines plus the content.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextFieldItem extends LabelItem implements CommandTarget, TextInputHandler, TextInputListener, DialogListener, CommandListener {

    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    public static final Command doneCommand = new Command("Done", Command.OK, 0);
    
    protected static final Font2 font = ThemeManager.getPlainStyleAlt();
    /**
     * Created by the first constructor and shared across instances; currentBox is the box most
     * recently opened and is what onCommand reads.
     */
    private static TextBox textBox, numericBox, phoneBox, currentBox;
    protected boolean showHint;
    protected boolean labelVisible;
    protected int contentHeight;
    /**
     * -1 means no icon; otherwise it is the icon passed to ThemeManager.drawIcon, and it narrows
     * the field in layoutEditor.
     */
    protected int index = -1;
    protected int maxLength;
    protected int contentWidth;
    protected int alignment;
    protected MultiTapTextField editor;
    protected String label2;
    protected String[] labelLines;
    protected String[] textLines;
    /**
     * Together with clearOnFocus, a pending entry's existing text is shown masked and cleared on
     * the first key in inline mode.
     */
    private boolean pendingSubmit = false;
    private boolean numericMode = false;
    private boolean phoneMode = false;
    private boolean clearOnFocus;
    private boolean finished;
    private boolean sanitize;
    private boolean upperCase;
    private boolean keepWhitespace = true;
    
    protected int padding = 2;
    private ActionListener listener;
    private ItemListener2 decorator;
    private ItemListener callback;

    public TextFieldItem(String label, int maxLength, ActionListener listener, ItemListener callback) {
        itemHeight = -1;
        text = "";
        setLabel(label);
        this.maxLength = maxLength;
        this.listener = listener;
        showHint = true;
        labelVisible = false;        
        this.callback = callback;
        
        addMenuLabel("Change");
        // The editor must exist before layoutEditor, which sets its width.
        editor = new MultiTapTextField(font, 0, this);
        editor.setMaxLength((short)maxLength);
        layoutEditor();
        
        // Built once; the initial capacities are replaced by setMaxSize in openTextBox each time a
        // box opens.
        if (textBox == null) {
            textBox = new TextBox("", "", 160, 0);
            StringUtil.setBoxCommands(textBox, getMenuCommands());
        }
        if (numericBox == null) {
            numericBox = new TextBox("", "", 10 , TextField.NUMERIC);
            StringUtil.setBoxCommands(numericBox, getMenuCommands());
        }
        if (phoneBox == null) {
            phoneBox = new TextBox("", "", 11 , TextField.PHONENUMBER);
            StringUtil.setBoxCommands(phoneBox, getMenuCommands());
        }
    }
    
    public Vector getMenuCommands() {
        Vector cmds = new Vector();
        cmds.addElement(doneCommand);
        cmds.addElement(backCommand);
        
        return cmds;
    }
    
    public final void setLabelVisible(boolean visible) {
        labelVisible = visible;
        // Called for its side effect of updating itemHeight and contentHeight; the return value is
        // unused.
        computeHeight();
    }

    private void layoutEditor() {
        // With screen width 240: no icon gives contentWidth 236 and editor width 228; an icon of
        // size 16 gives 240-4-2-16-2 = 216 and editor 208.
        if (index == -1)
            contentWidth = DisplayBase2.screenWidth - 2*2;
        else
            contentWidth = DisplayBase2.screenWidth - 2*2 - 2 - getIconSize() - 2;
        
        final int w = contentWidth - 2*4;
        editor.setWidth(w);
    }
    
    public void setSelectedIndex(int index) {
        this.index = index;
        layoutEditor();
    }
    
    public void setPendingSubmit(boolean pending) {
        pendingSubmit = pending;
    }
    
    /**
     * Each mode setter clears the other mode flags and pendingSubmit, then picks the editor input
     * type (1 here).
     */
    public void setNumericMode(boolean numeric) {
        numericMode = numeric;
        phoneMode = false;
        pendingSubmit = false;
        editor.setInputType(1);
    }
    
    public void setSanitizedMode() {
        numericMode = false;
        phoneMode = false;
        pendingSubmit = false;
        // Makes onCommand pass returned TextBox text through StringUtil.sanitizeText or
        // toUpperCaseText.
        sanitize = true;
        editor.setInputType(4);
    }

    public void setTextMode() {
        numericMode = false;
        phoneMode = false;
        pendingSubmit = false;
        editor.setInputType(0);
    }


    public void setPhoneMode(boolean phone) {
        phoneMode = phone;
        numericMode = false;
        pendingSubmit = false;
        editor.setInputType(5);
    }
    
    public void setInputMode(int mode) {
        phoneMode = false;
        numericMode = false;
        pendingSubmit = false;
        
        editor.setInputType(0);
        // The explicit mode is applied after resetting to input type 0.
        editor.setMode(mode);
    }
    
    public void setFiltered(boolean filtered) {
        phoneMode = false;
        numericMode = false;
        pendingSubmit = false;
        sanitize = true;
        editor.setInputType(3);
    }
    
    public void setClearOnFocus(boolean clear) {
        clearOnFocus = clear;
    }
    
    public void setParent(ListScreen2 parent) {
        editor.setHost(parent);
        super.setParent(parent);
    }

    public void setText(String text) {
        this.text = text;
        // Keeps the field and editor in step; textLines is not rewrapped here.
        editor.setString(text);
    }
    
    public void clear() {
        setText("");
    }
    
    public void setUpperCase(boolean value) {
        upperCase = value;
        editor.setPredictive(value);
    }

    public void setLabel(String label2) {
        this.label2 = label2;
        // Wrapped to full screen width; the first line doubles as the hint in paint.
        labelLines = StringUtil.wrapLines(label2, ThemeManager.getPlainStyleAlt(), 0, DisplayBase2.screenWidth);
    }

    public void paint(Painter p, int width, int height, boolean focus) {
        int x = 2;
        int y = padding;
        final int size = getIconSize();
        
        if (labelVisible) {
            p.setColor(ThemeManager.getListColor());
            p.setFont(ThemeManager.getPlainStyleAlt());
            y = paintLines(p, x, y);
        }
        
        if (index != -1) {
            if (alignment == 0) {
                // Alignment 0 puts the icon on the left and shifts the field right; otherwise it
                // sits at the right edge.
                ThemeManager.drawIcon(p, index, x, height >> 1, Graphics.LEFT | Graphics.VCENTER);
                x += size + 2;
            }
            else {
                ThemeManager.drawIcon(p, index, width - size - 2, height >> 1, Graphics.LEFT | Graphics.VCENTER);
            }
            
            int max = width - (size + 2);
        }
        
        StringUtil.drawField(p, focus, isEnabled(), ThemeManager.getListItemColor(this), ThemeManager.getListItemIconColor(this), x, y, contentWidth, contentHeight, font, null);
        y += 2;
        
        final boolean les = Settings.isLes();
        // mode indicator
        if (isEnabled() && focus && les) {
            int my = y;
            String t = editor.getString();
            // When the text is too wide to leave room for the mode label, the indicator moves up
            // to the top padding.
            if (font.stringWidth(t) > x + contentWidth - 4 - 7 - editor.getModeLabelWidth())
                my = padding + 2;
            editor.drawModeIndicator(p, x + contentWidth - 2 - 2, my);
        }
        
        x += 2 + 2;
        p.setFont(font);

        // The hint shows only when the label is hidden and the text is empty.
        if (!labelVisible && showHint && text != null && text.length() == 0) {
            p.setColor(ThemeManager.getListColor());
            p.drawString(labelLines[0], x, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        
        int color = ThemeManager.getListItemTextColor(this);
        boolean loading = "Loading...".equals(text);
        // The condition reduces to: clearOnFocus is false, or the item is disabled and shows
        // "Loading..."; in every other case the text is drawn masked.
        if ((!isEnabled() && (isEnabled() || loading)) || clearOnFocus == false) {
            if (les) {
                editor.drawText(p, x, y, color);
            }
            else if (text != null) {
                p.setColor(color);
                
                // textLines stays null until the first onTextChanged, so the text is drawn as one
                // line until then.
                if (textLines == null) {
                    p.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    int yy = y + 2;
                    for (int i = 0; i < textLines.length; i++) {
                        p.drawString(textLines[i], x, yy, Graphics.TOP | Graphics.LEFT);
                        yy += font.getHeight();
                    }
                }
            }
        }
        else {
            String t = les ? StringUtil.maskText(editor.getString(), '*') : StringUtil.maskText(text, '*');
            p.setColor(color);
            p.drawString(t, x, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void onFocus() {
        super.onFocus();
        
        // Commands from the parent screen now reach this item's commandAction.
        parent.setCommandListener(this);
        
        if (Settings.isLes()) {
            // For a pending entry that already has text, the cursor and blinking are switched off;
            // handleKeyDown switches them back on with the first key.
            if (pendingSubmit && StringUtil.isBlank(getText()) == false) {
                editor.hideCursor(false);
                editor.setBlinking(false);
            }
            editor.setListener(this);
            editor.setActive(true);
        }

        if (decorator != null)
            decorator.onItemChanged(this);
    }

    public void onShow() {
        // Marks a pending entry's existing text to be masked and cleared on the first key.
        if (pendingSubmit && StringUtil.isBlank(getText()) == false) {
            setClearOnFocus(true);
        }
        if (Settings.isLes()) {
            editor.setActive(false);
        }
        
        super.onShow();
    }

    private void openTextBox(String text) {
        if (isEnabled() == false) return;
        
        // Phone mode takes priority over numeric mode.
        if (phoneMode)
            currentBox = phoneBox;
        else if (numericMode)
            currentBox = numericBox;
        else
            currentBox = textBox;
        
        currentBox.setMaxSize(maxLength);
        currentBox.setTitle(label2);
        boolean empty = StringUtil.isBlank(this.text);
        // The shared box is emptied first so no text from another item leaks in.
        StringUtil.setContent(currentBox, "");
        // For a pending entry, the passed text is loaded only when the item's own text is blank,
        // and masking stops.
        if (pendingSubmit && StringUtil.isBlank(text) == false) {
            if (empty)
                StringUtil.setContent(currentBox, text);
            setClearOnFocus(false);
        }
        else {
            StringUtil.setContent(currentBox, text);
        }
        AppServices.getScreen().showDialog(currentBox, this);
    }
    
    public void handleCommand(String label) {
        onSelect();
    }
    
    public void onCommand(Command cmd) {
        if (cmd != doneCommand && cmd != backCommand)
            return;
        
        // Back copies the box text too; only Done fires onTextChanged below.
        text = currentBox.getString();
        
        if (sanitize)
        {
            if (upperCase)
                text = StringUtil.toUpperCaseText(text);
            else
                text = StringUtil.sanitizeText(text);     
        }
        // For a ProfileScreen listener, Back leaves the editor's string unchanged.
        if ((listener instanceof ProfileScreen) && cmd == backCommand){
            
        } else {
            editor.setString(text);
        }
        // Empties the shared box before control returns to the parent screen.
        StringUtil.setContent(currentBox, "");
        if (cmd == doneCommand)
            onTextChanged(this, text);
        AppServices.getScreen().showScreen(getParent());
    }
    
    public final void commandAction(Command cmd, Displayable d) {
        // Handling is deferred by queuing a command event rather than done inside this callback.
        EventDispatcher.enqueue(AppEvent.commandEvent(this, cmd));
    }
        
    public void onSelect() {
        openTextBox(text);
    }

    public String getHint() {
        return isEnabled() ? "Edit" : null;
    }
    
    public String getLeftSoftKey() {
        // In inline mode the editor supplies the label; markFinished hides the default "Back".
        if (Settings.isLes() && isEnabled()) {
            return editor.getLeftSoftKey();
        }
        
        if (finished)
            return null;
        
        return "Back";        
    }

    public boolean handleKeyDown(int keyCode, int scanCode) {
        if (isEnabled() == false) return false;
        
        if (Settings.isLes()) {
            // hide the hint once a character key is pressed
            if (showHint && AppServices.getPlatform().isCharacterKey(keyCode, scanCode)) {
                showHint = false;
                repaint();
            }
            
            if (clearOnFocus && pendingSubmit) {
                editor.reset();
                clearOnFocus = false;
                editor.hideCursor(true);
                editor.setBlinking(true);
            }
            return editor.keyPressed(keyCode, scanCode);
        }
        else {
            // Non-text keys, '#' and '*' are not consumed; any other key opens the TextBox.
            if (StringUtil.isTextKey(keyCode) == false || keyCode == '#' || keyCode == '*')
                return false;
            
            if (AppServices.getPlatform().isInitialized() || numericMode || phoneMode) {
                // Numeric and phone boxes get the key mapped through getKeyAction; e.g. with text
                // "ab" a plain '5' opens the box holding "ab5".
                if (numericMode || phoneMode)
                    keyCode = AppServices.getPlatform().getKeyAction(keyCode);
                openTextBox(text + (char)keyCode);
            }
            else {
                openTextBox(text);
            }
            
            return true;
        }
    }
    
    public boolean handleKeyUp(int keyCode, int scanCode) {
        if (Settings.isLes()) {
            return editor.handleKey(keyCode, scanCode);
        }
        
        return false;
    }

    public void onHeightChanged(int type, int hint, int delta) {
        // The old height is taken before resetHeight so the parent can shift the items below by
        // the difference.
        final int h = getDisplayHeight();
        resetHeight();
        
        if (parent != null)
            parent.shiftItem(this, h, getDisplayHeight());
        repaint();
    }

    public void onTextChanged(Object sender, String text) {
        
        boolean changed = false;
        
        // The text is trimmed unless keepWhitespace is set.
        if (!keepWhitespace && text != null) {
            // Trimming happens only when keepWhitespace is false; the trimmed text is also what
            // the listener receives.
            text = text.trim();
        }
        
        this.text = text;
        
        // check for further changes
        int lines = 1;
        // A first wrap always counts as changed; after that, e.g. going from 1 line to 2 triggers
        // relayout.
        if (textLines == null)
            changed = true;
        else
            lines = textLines.length;
        
        textLines = StringUtil.wrapLines(this.text, font, contentWidth - 2 * 4);
        
        if (lines != textLines.length)
            changed = true;
        
        if (listener != null) {
            listener.onResultMessage(this, text);
        }
        
        if (changed) {
            relayout();
        }

        repaint();
    }
    
    public void onResult(Object sender) {
        // Brings the hint back for the next empty state and passes the result on to the listener.
        showHint = true;
        repaint();

        if (listener != null) {
            listener.onResult(this);
        }
    }

    public void onEmptyBackspace(Object sender) {
        // Backspace on an empty inline editor navigates back.
        parent.goBack();
    }

    public void onRightEdge() {
    }
    
    
    public void onResultMessage(Object sender, String text)
    {
        // Stores the text without rewrapping and notifies the ItemListener instead of the
        // ActionListener.
        this.text = text;
        
        repaint();
        if (callback != null)
            callback.onItemAction(this);
    }
    
    /**
     * Suppresses the default "Back" left soft key label.
     */
    public void markFinished() {
        finished = true;
    }
    
    public void setKeepWhitespace(boolean value) {
        keepWhitespace = value;
    }
    
    protected int computeHeight() {
        itemHeight = 0;
        
        if (labelVisible) {
            // With two label lines and an alternate font height of 12: 2*13 - 1 + 2 = 27; one text
            // line of height 12 gives content 8 + 12 = 20; with padding 2 the total is 27 + 2 + 20
            // + 2 = 51.
            itemHeight += labelLines.length * (ThemeManager.getPlainStyleAlt().getHeight() + 1);
            itemHeight -= 1;
            
            itemHeight += 2;
        }
            
        contentHeight = 2*4;
        
        if (Settings.isLes())
            contentHeight += editor.getHeight();
        else
            contentHeight += (textLines == null) ? font.getHeight() : font.getHeight() * textLines.length;

        itemHeight += padding + contentHeight + 2;
        return itemHeight;
    }

    public void onSpecialKey() {
        onCancel();
    }

    public void onCancel() {
        // Reopens the TextBox with whatever the inline editor currently holds.
        openTextBox(editor.getString());
    }
    
    public void onResize(int width, int height) {
        // Only the TextBox mode reopens its box after a resize.
        if (!Settings.isLes())
            onSelect();
    }

    public boolean isTappable() {
        return true;
    }    
    
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setAlignment(int val) {
        alignment = val;
    }

    protected int paintLines(Painter p, int x, int y) {
        return StringUtil.drawLines(p, labelLines, x, y, 1, Graphics.TOP | Graphics.LEFT);
    }
    
    public void setDecorator(ItemListener2 decorator) {
        this.decorator = decorator;
    }

    public void setItemListener(ItemListener callback) {
        this.callback = callback;
    }
    
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The cursor is shown only while the item is enabled.
        editor.setCursorVisible(enabled);
    }

    public boolean isInteractive() {
        return true;
    }
}
