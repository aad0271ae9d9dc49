import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MultiTapTextField implements Tickable {
private static final char[] keys0 = {'0'};
private static final char[] keysPunctuation = {
  '.', ',', '\'', '?', '!', '-', '1'};
private static final char[] keys2 = {'a', 'b', 'c', '2'};
private static final char[] keys3 = {'d', 'e', 'f', '3'};
private static final char[] keys4 = {'g', 'h', 'i', '4'};
private static final char[] keys5 = {'j', 'k', 'l', '5'};
private static final char[] keys6 = {'m', 'n', 'o', '6'};
private static final char[] keys7 = {'p', 'q', 'r', 's', '7'};
private static final char[] keys8 = {'t', 'u', 'v', '8'};
private static final char[] keys9 = {'w', 'x', 'y', 'z', '9'};
public static final char[][] keyTable = {keys0, keysPunctuation, keys2,
    keys3, keys4, keys5, keys6, keys7, keys8, keys9};
private static final String[] modeLabels = {"Abc", "ABC", "abc", "123"};;
private StringBuffer text;
private int position;
private boolean repeatPending;
private int tapIndex;
private int lastKey;
private int mode;
private int inputType;
private short maxLength;
private TextLine2[] lines;
private Font2 font;
private int height;
private int width;
private boolean active;
private boolean cursorEnabled = true;
private boolean cursorVisible = true;
private boolean blinkEnabled = true;
private TextInputListener listener;
private ListScreen2 host;
private boolean predictive;
private int repeatCount;
public MultiTapTextField(Font2 f, int wrapWidth, TextInputListener callback)
{
    this.font = f;
    this.listener = callback;
    this.mode = 0;
    this.inputType = 0;
    this.active = false;
    this.height = -1;
    this.width = wrapWidth;
    this.maxLength = Short.MAX_VALUE;
    setString(null);
}

public void setHost(ListScreen2 s) {
    this.host = s;
}

public void setListener (TextInputListener l) {
    this.listener = l;
}

public void setActive (boolean b) {
    this.active = b;
    updateCursorBlink();
}

public void setMaxLength(short max) {
    this.maxLength = max;
}

public void setWidth(int w) {
    this.width = w;
    updateLines();
}

public void setInputType(int type) {
    this.inputType = type;
    switch(type) {
    case 0:
        this.mode = 0;
        break;
    case 1:
        this.mode = 3;
        break;
    case 2:
        this.mode = 0;
        break;
    case 3:
        this.mode = 0;
        break;
    case 4:
        this.mode = 2;
        break;
    case 5:
        this.mode = 3;
        break;
    case 6:
        this.mode = 0;
        break;
    default:
        break;
    }
}

public void setMode(int m) {
    this.mode = m;
}

private void moveCursorBack() {
    char[] cc = null;
    if(position + 1 > 4) {
        try {
            if(text.charAt(position) == '.') {
                for(int i = 4; i < position + 1; i++) {
                    if(text.charAt(position - i) == '\u0005') {
                        cc = new char[i + 1];
                        text.getChars(position - i, position + 1, cc, 0);
                        break;
                    }
                }
            }
        } catch(IndexOutOfBoundsException ex) {
            cc = null;
        }
        if(StringUtil.isEmbeddedCode(cc)) {
            for(int i = 0; i < cc.length; i++) {
                position--;
            }
        } else {
            position--;
        }
    } else {
        position--;
    }
    if(position < -1) {
        position = -1;
    }
}

private void moveCursorForward() {
    char[] cc = null;
    if(position + 4 <= text.length() - 1) {
        try {
            if(text.charAt(position + 1) == '\u0005') {
                boolean foundFirstDot = false;
                for(int i = 2; i < 8; i++) {
                    if(text.charAt(position + i) == '.') {
                        if(!foundFirstDot) {
                            foundFirstDot = true;
                        } else {
                            cc = new char[i];
                            text.getChars(position + 1, position + 1 + i, cc, 0);
                            break;
                        }
                    }
                }
            }
        } catch(IndexOutOfBoundsException ex) {
            cc = null;
        }
        if(cc != null) {
            for(int i = 0; i < cc.length; i++) {
                position++;
            }
        } else {
            position++;
        }
    } else {
        position++;
    }
    if(position > text.length() - 1) {
        position = text.length() - 1;
    }
}

private void moveCursorBy(byte by) {
    int currLine = 0;
    int relPos = position + 1;
    for(; currLine < lines.length - 1 && relPos >= (lines[currLine]).getPlainText().length();
    currLine++) {
        relPos -= lines[currLine].getPlainText().length();
    }

    int offX = font.substringWidth(lines[currLine].getPlainText(), 0, relPos);

    int imaginePos = position - relPos;
    if(by == 1) {
        imaginePos += lines[currLine].getPlainText().length();
    }
    currLine += by;
    if(currLine < 0) {
        position = -1;
        return;
    }
    if(currLine >= lines.length) {
        currLine--;
        position += lines[currLine].getPlainText().length() - relPos;
        return;
    }

    if(by == -1) {
        imaginePos -= lines[currLine].getPlainText().length();
    }

    int width = 0;
    int i = 0;
    while(width <= offX) {
        i++;
        if(i >= lines[currLine].getPlainText().length()) {
            position = imaginePos + (i - 1);
            return;
        }
        width = font.substringWidth(lines[currLine].getPlainText(), 0, i);
    }


    int width1 = font.substringWidth(lines[currLine].getPlainText(), 0,
            i - 1);
    int width2 = font.substringWidth(lines[currLine].getPlainText(), 0,
            i);
    int diff1 = Math.abs(offX - width1);
    int diff2 = Math.abs(offX - width2);
    if(diff2 <= diff1) {
        i++;
    }
    position = imaginePos + (i - 1);
}

private void updateLines() {
    this.lines = TextLine2.wrapText(font,
            this.text.toString(), width);
    int oldHeight = this.height;
    this.height = 2;
    for(int i = 0; i < this.lines.length; i++) {
        this.height += this.lines[i].getHeight();
    }
    this.height += 2;
    if(oldHeight != -1 && oldHeight != this.height) {
        this.listener.onHeightChanged(0, oldHeight, this.height);
    }
}

private void nextMode() {
    if(this.inputType == 1 || this.inputType == 5) {
        this.mode = 3;
        return;
    } else if(this.inputType == 2 || this.inputType == 3) {
        this.mode++;
        if(this.mode > 2) {
            this.mode = 0;
        }
        return;
    }
    this.mode++;
    if(this.mode > 3) {
        this.mode = 0;
    }
}

public int length() {
    return this.text.length();
}

public void reset() {
    this.tapIndex = 0;
    this.lastKey = 0;
    setString(null);
}

private void deleteChar() {
    if(text.length() == 0 || position < 0) {
        return;
    }
    char[] cc = null;
    if(text.charAt(position) == '.') {
        if(position >= 4) {
            for(int i = 4; i < position + 1; i++) {
                if(text.charAt(position - i) == '\u0005') {
                    cc = new char[i + 1];
                    try {
                        text.getChars(position - i, position + 1, cc, 0);
                    } catch(IndexOutOfBoundsException ex) {
                        cc = null;
                    }
                    break;
                }
            }
        }
    }
    if(StringUtil.isEmbeddedCode(cc)) {
        for(int i = 0; i < cc.length; i++) {
            text.deleteCharAt(position);
            moveCursorBack();
        }
        updateLines();
    } else {
        text.deleteCharAt(position);
        refreshAfterDelete();
    }
    notifyChanged();
}

private void refreshAfterDelete() {
    updateLines();
    moveCursorBack();
}

public void notifyChanged() {
    if(listener != null) {
        listener.onTextChanged(this, text.toString());
    }
    if(host!= null) {
        host.requestListOrFullRedraw();
    }
}

public boolean handleKey(int keyCode, int commandAction) {
    if(keyCode == DisplayBase.cursorHeight || AppServices.getPlatform().isClearKey(keyCode) ||
            AppServices.getPlatform().isFireAction(keyCode, commandAction)) {
        keyPressed(keyCode, commandAction);

        return true;
    } else if(AppServices.getPlatform().isDirectionKey(keyCode, commandAction)) {
        keyPressed(keyCode, commandAction);
        return true;
    }
    return false;
}

public boolean keyPressed(int keyCode, int commandAction) {
    repeatCount = 0;
    repeatPending = false;

    if(keyCode == DisplayBase.cursorWidth || keyCode == 10) {
        listener.onCancel();
        return true;
    } else if(AppServices.getPlatform().isFireAction(keyCode, commandAction) &&
            !StringUtil.isTextKey(keyCode)) {
        listener.onSpecialKey();
        return true;
    } else if(keyCode == DisplayBase.upKeyCode || (AppServices.getPlatform()
            .isInitialized() && keyCode == DisplayBase.cursorHeight)) {
        listener.onEmptyBackspace(this);
        return true;

    } else if(keyCode == DisplayBase.cursorHeight && text.length() == 0) {
        listener.onEmptyBackspace(this);
        return true;
    } else if(keyCode == DisplayBase.cursorHeight ||
            AppServices.getPlatform().isClearKey(keyCode) || keyCode == DisplayBase.backKeyCode) {
        lastKey = keyCode;
        deleteChar();
        if(text.length() == 0) {
            listener.onResult(this);
        }
        host.requestLayoutRefresh();
        return true;
    } else if(isNextKey(keyCode, commandAction)) {
        nextMode();
        host.requestListOrFullRedraw();
        return true;
    } else if(keyCode == DisplayBase.downKeyCode) {
    }
    if(AppServices.getPlatform().isDirectionKey(keyCode, commandAction)) {
        cursorVisible = true;
        switch(commandAction) {
        case Canvas.UP:
            if(text.length() == 0) {
                listener.onEmptyBackspace(this);
            } else {
                moveCursorBy((byte) -1);
            }
            break;
        case Canvas.RIGHT:
            if(listener != null && position + 1 > text.length() - 1) {
                listener.onRightEdge();
            } else {
                moveCursorForward();
            }
            break;
        case Canvas.LEFT:
            moveCursorBack();
            break;
        case Canvas.DOWN:
            if(text.length() == 0) {
                listener.onEmptyBackspace(this);
            } else {
                moveCursorBy((byte) 1);
            }
            break;
        }

        lastKey = keyCode;
        host.requestListOrFullRedraw();
        return true;
    } else if(StringUtil.isTextKey(keyCode)) {
        char ch;
        if(mode == 3) {
            keyCode = AppServices.getPlatform().getKeyAction(keyCode);
        }
        if(AppServices.getPlatform().isInitialized()) {
            ch = (char) keyCode;

        } else {
            if(StringUtil.isNumberKey(keyCode) ||
                    keyCode == DisplayBase.leftKeyCode) {
                if(keyCode == lastKey) {
                    repeatPending = true;
                    tapIndex++;
                    ch = getKeyChar(keyCode);
                    if(!isAllowed(ch)) {
                        return false;
                    }
                    text.setCharAt(position, ch);
                    updateLines();
                    notifyChanged();
                    host.requestLayoutRefresh();
                    return true;
                } else {
                    if(text.length() >= maxLength) {
                        return true;
                    }
                    if(mode == 3 || keyCode == DisplayBase.leftKeyCode) {
                        lastKey = Integer.MAX_VALUE;
                    } else {
                        lastKey = keyCode;
                    }
                    tapIndex = 0;
                    if(mode != 3 && inputType != 4 &&
                            (inputType != 3 || predictive) &&
                            keyCode == DisplayBase.leftKeyCode) {
                        ch = ' ';
                    } else {
                        ch = getKeyChar(keyCode);
                    }
                    if(!isAllowed(ch)) {
                        return false;
                    }
                    if(this.text.length() == 0) {
                        this.text.append(ch);
                    } else {
                        if(this.position == this.text.length() - 1) {
                            text.append(ch);
                        } else {
                            text.insert(position + 1, ch);
                        }
                    }
                    updateLines();
                    moveCursorForward();
                    notifyChanged();
                    host.requestLayoutRefresh();
                    return true;
                }
            } else {
                ch = (char)keyCode;
                if(!isAllowed(ch)) {
                    return false;
                }
                insertChar(ch);
                host.requestLayoutRefresh();
                return true;
            }
        }
        if(!isAllowed(ch)) {
            return false;
        }
        insertChar(ch);
        host.requestStructureRedraw();
        return true;
    }
    return false;
}

private boolean isAllowed(char ch) {
    switch(this.inputType) {
    case 0:
        return true;
    case 1:
        if(Character.isDigit(ch)) {
            return true;
        }
        break;
    case 2:
        if(!StringUtil.isLetter(ch) && Character.isDigit(ch)) {
            break;
        }
        return true;
    case 3:
        if(StringUtil.isLetter(ch)) {
            return true;
        } else if(predictive) {
            if(isSpecialChar(ch)) {
                return true;
            }
        }
        break;
    case 4:
        if(StringUtil.isWordChar(ch)) {
            return true;
        }
        break;
    case 5:
        if(Character.isDigit(ch) || ch == '+') {
            return true;
        }
        break;
    case 6:
        if(StringUtil.isWordChar(ch) || ch == ' ') {
            return true;
        }
        break;
    }
    return false;
}

private boolean isSpecialChar(char ch) {
    return ch == '\'' || ch == ' ' || ch == '-';
}

private void insertChar(char ch) {
    if(text.length() >= maxLength) {
        return;
    }
    tapIndex = 0;
    if(isAutoCapitalize()) {
        ch = Character.toUpperCase(ch);
    }
    if(this.text.length() == 0) {
        this.text.append(ch);
    } else {
        if(this.position == this.text.length() - 1) {
            if(text.charAt(position) == ' ' && ch == ' ') {
                boolean handled = false;
                if(position - 1 >= 0) {
                    char lc = text.charAt(position - 1);
                    if(lc != ' ' && !StringUtil.isSentenceEnd(lc) &&
                            (inputType == 0 || inputType == 2)) {
                        handled = true;
                        text.setCharAt(position, '.');
                        text.append(" ");
                    }
                }
                if(!handled) {
                    text.append(ch);
                }
            } else {
                text.append(ch);
            }
        } else {
            text.insert(position + 1, ch);
        }
    }
    updateLines();
    moveCursorForward();
    notifyChanged();
}

public void run() {
    if(this.host == null || !host.isShown() || host.isSelectMode() ||
            !this.active) {
        return;
    }
    repeatCount++;
    if(repeatCount >= 2) {
        lastKey = -1;
        repeatCount = 0;
    }
    if(blinkEnabled) {
        cursorVisible = !cursorVisible;
    }

    if(host instanceof AbstractChatScreen) {
        host.requestListOrFullRedraw();
    } else if(host instanceof ActionMenu) {
        AppServices.getScreen().sendCommand(64);
    } else {
        host.requestListRedraw();
    }
}

private boolean isAutoCapitalize() {
    if(mode != 0) {
        return false;
    }
    if(text.length() == 0 || (!repeatPending && position < 0) ||
            (repeatPending && position <= 0)) {
        return true;
    }
    int index = position;
    if(repeatPending) {
        index = position - 1;
    }
    char ch = ' ';
    while(ch == ' ' && index > 0) {
        ch = text.charAt(index);
        index--;
    }
    return StringUtil.isSentenceEnd(ch);
}

private char getKeyChar(int keyCode) {
    char ch;
    if(mode == 3) {
        ch = (char)(keyCode);
        return ch;
    }
    int index = keyCode - Canvas.KEY_NUM0;
    if(index < 0 || index >= keyTable.length) {
        return (char) keyCode;
    }

    if((inputType == 2 || inputType == 3) &&
            tapIndex == keyTable[index].length - 1) {
        tapIndex = 0;
    }
    if(index == 1 && inputType == 3 && predictive) {
        char[] c = {'\'', '-'};
        try {
            ch = c[tapIndex];
        } catch(ArrayIndexOutOfBoundsException ex) {
            tapIndex = 0;
            ch = c[tapIndex];
        }
        return ch;
    }
    try {
        ch = keyTable[index][tapIndex];
    } catch(ArrayIndexOutOfBoundsException ex) {
        tapIndex = 0;
        ch = keyTable[index][tapIndex];
    }
    if(inputType == 4) {
        if(!StringUtil.isWordChar(ch)) {
            return (char) keyCode;
        }
    } else if(inputType == 6) {
        if(!StringUtil.isWordChar(ch) && ch != ' ') {
            return (char) keyCode;
        }
    }
    int localMode = this.mode;
    switch(localMode) {
    case 0:
        if(StringUtil.isLetter(ch) && isAutoCapitalize()) {
            ch = Character.toUpperCase(ch);
        }
        return ch;
    case 1:
        ch = Character.toUpperCase(ch);
        return ch;
    case 2:
        return ch;
    }
    return ch;
}

public void setString(String textStr) {
    this.text = new StringBuffer();
    this.position = 0;

    if(textStr != null) {
        this.text.append(textStr);
        this.position = text.length() - 1;
    }
    updateLines();

    if(textStr != null) {
        notifyChanged();
    }
}

public void appendString(String textStr) {
    if(textStr == null) {
        return;
    }
    this.text.append(textStr);
    this.position = text.length() - 1;
    updateLines();
    notifyChanged();
}

public String getString() {
    return this.text.toString();
}

public String getLeftSoftKey() {
    if(length() != 0 && !AppServices.getPlatform().isInitialized()) {
        return "Delete";
    }
    return host == null ? "" : host.getBackLabel();
}

public int getHeight() {
    if(height == -1) {
        updateLines();
    }
    return height;
}

public int getWidth() {
    return this.width;
}

public int getFontHeight() {
    return this.font.getHeight();
}

public int getModeLabelWidth() {
    return 2 + font.stringWidth(modeLabels[mode]) + 2;
}

public void setPredictive(boolean z) {
    this.predictive = z;
}

public void drawModeIndicator(Painter painter, int x, int y) {
    fillModeIndicator(painter, ThemeManager.getScrollColor(), x, y);
}

public void fillModeIndicator(Painter painter, int color, int x, int y) {
    if(AppServices.getPlatform().isInitialized()) {
        return;
    }
    painter.setColor(color);
    painter.fillRect(x - getModeLabelWidth(), y + 2, getModeLabelWidth(), getFontHeight());
    painter.setFont(font);
    painter.setColor(0xDDDDDD);
    painter.drawString(modeLabels[mode], x - 2,
            y + 2, Graphics.RIGHT | Graphics.TOP);
}

public void drawText(Painter g, int x, int y, int color) {
    g.setFont(font);
    g.setColor(color);
    y += 2;

    int cursorX = x;
    int cursorY = y;
    for(int i = 0; i < this.lines.length; i++) {
        lines[i].drawItems(g, x, y);
        if(i + 1 < lines.length) {
            y += lines[i].getHeight();
        }
    }

    if(!this.active || !cursorEnabled || !cursorVisible) {
        return;
    }
    if(position != -1 && text.length() > 0) {
        int lineOffset = 0;
        int textOffset = 0;
        int imaginePos = position;
        for(int i = 0; i < lines.length; i++) {
            imaginePos -= lines[i].getPlainText().length();
            if(imaginePos < 0) {
                lineOffset = i;
                break;
            } else {
                lineOffset = i;
            }

            textOffset += lines[i].getPlainText().length();
            cursorY += lines[i].getHeight();
        }
        String str = lines[lineOffset].getPlainText().substring(0,
                position - textOffset + 1);
        cursorX += font.stringWidth(str);

        if(lines[lineOffset].hasIcon()) {
            int diff = StringUtil.getIconWidthOffset(font, str);
            if(diff > 0) {
                cursorX += diff;
            } else {
                cursorX -= Math.abs(diff);
            }
        }
    }
    g.drawLine(cursorX, cursorY, cursorX, cursorY + lines[0].getHeight() -
            1);
}

public static boolean isNextKey(int keyCode, int commandAction) {
    if(keyCode == DisplayBase.rightKeyCode) {
        return true;
    }
    return AppServices.getPlatform().hasCamera() &&
            (keyCode == -55 ||
             keyCode == -50);
}

public void hideCursor(boolean state) {
    this.cursorVisible = false;
}

public void setBlinking(boolean blinking) {
    this.blinkEnabled = blinking;
}

public boolean shouldRun() {
    return true;
}

public void setCursorVisible(boolean visible) {
    this.cursorEnabled = visible;
    updateCursorBlink();
}

public void updateCursorBlink() {
    if(active && cursorEnabled) {
        StatusTicker.addTicker(this);
    } else {
        StatusTicker.removeTicker(this);
    }
}
}
