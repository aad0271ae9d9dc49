/**
 * A text field whose value is checked remotely, tracked by a status byte. Typing sets -1, or -3
 * when empty. After two ticks at -1, run enqueues a field event. notifyChanged sets -2 and tells
 * the listener, and setValue later delivers the result status (0 or 1) with a message. paint draws
 * the message only when focused, along with a status icon or animated dots. The cached height
 * includes the message lines.
 */
public class ValidatedTextField extends TextFieldItem implements DateItem, Tickable {

    /**
     * -3 empty or reset, -1 typed and waiting, -2 submitted, 0 rejected, 1 accepted (isValid).
     */
    private byte status;
    private int tickCount;
    private String fieldName;
    private String[] wrappedLines;
    private DateListener listener2;
    private boolean locked;
    private boolean required;
    private int cachedHeight;
    private int iconIndex;


    public ValidatedTextField(String fieldName, String value, int maxLen, ActionListener aListener,
                              ItemListener iListener, DateListener validationListener) {
        this(fieldName, value, maxLen, aListener, iListener, validationListener, false);
    }

    public ValidatedTextField(String fieldName, String value, int maxLen, ActionListener aListener,
                              ItemListener iListener, DateListener validationListener, boolean secureEntry) {
        super(value, maxLen, aListener, iListener);
        status = -3;
        // Screen width minus both margins and the icon slot. It is then capped by the width of
        // maxLen 'w' characters plus 8. For example, a 240 px screen with a 16 px icon gives 216,
        // and 30 chars at 7 px gives 218, so 216 is used.
        contentWidth = DisplayBase2.screenWidth - 2 - 2 - (2 + getIconSize() + 2);
        int w = 8 + font.charWidth('w') * maxLen;
        if (Settings.isLes()) {
            w += editor.getModeLabelWidth();
            editor.setWidth(contentWidth - 8);
        }
        contentWidth = Math.min(contentWidth, w);
        labelVisible = true;
        this.fieldName = fieldName;
        // -1 means not computed yet, and getDisplayHeight recomputes it.
        cachedHeight = -1;
        this.listener2 = validationListener;
        Ads.registerEntity(this);
    }

    public void clear() {
        tickCount = 0;
        status = -3;
        wrappedLines = null;
        super.clear();
    }

    public void clearValue() {
        clear();
    }

    protected void resetHeight() {
        super.resetHeight();
        cachedHeight = -1;
    }

    /**
     * Returns the base itemHeight but caches it plus the message block. For example, 2 lines at
     * font height 12 add 24, 2 for the gap and 2 below, giving +28.
     */
    protected int computeHeight() {
        super.computeHeight();
        cachedHeight = itemHeight;
        if (wrappedLines != null) {
            cachedHeight += font.getHeight() * wrappedLines.length;
            cachedHeight += 2 * (wrappedLines.length - 1);
            cachedHeight += 2;
        }
        return itemHeight;
    }

    public int getDisplayHeight() {
        if (cachedHeight == -1) {
            computeHeight();
        }
        return cachedHeight;
    }

    public void paint(Painter painter, int originX, int originY, boolean focused) {
        int x = 2;
        int y = padding;
        if (labelVisible && labelLines != null) {
            painter.setFont(ThemeManager.getPlainStyleAlt());
            painter.setColor(ThemeManager.getDisabledColor());
            y = paintLines(painter, x, y);
        }

        // The message is drawn only for a result status while focused, in the splash colour when
        // accepted and in red when rejected.
        if (focused && wrappedLines != null &&
                (status == 0 || status == 1)) {
            if (status == 1) {
                painter.setColor(ThemeManager.getSplashBgColor());
            } else {
                painter.setColor(ThemeManager.getErrorRed());
            }

            for (int i = 0; i < wrappedLines.length; i++) {
                painter.drawString(wrappedLines[i], x, y, 20);
                y += font.getHeight();
                if (i < wrappedLines.length - 1) {
                    y += 2;
                }
            }
            y += 2;
        }

        // Statuses outside -3..1 keep the icon from the previous paint.
        switch (status) {
            case -3:
            case -2:
            case -1:
                iconIndex = -1;
                break;
            case 0:
                iconIndex = 17;
                break;
            case 1:
                iconIndex = 16;
                break;
            default:
                break;
        }

        if (iconIndex != -1) {
            int iconY = y + (contentHeight >> 1);
            ThemeManager.drawIcon(painter, iconIndex, x + contentWidth + 2, iconY, 6);
        }

        // Both pending states show animated dots in the icon slot, vertically centred on the
        // field.
        if (status == -1 || status == -2) {
            painter.setColor(ThemeManager.getDisabledColor());
            painter.setFont(ThemeManager.largeStyle);
            int offset = (contentHeight >> 1) - (painter.getFont().getHeight() >> 1);
            int textY = y + offset;
            painter.drawString(StatusTicker.getDotsText(), x + contentWidth + 2, textY, 20);
        }

        StringUtil.drawField(painter, focused, true, ThemeManager.getListItemColor(this),
                ThemeManager.getScrollColor(), x, y, contentWidth, contentHeight, font, null);

        int textY = y + 4;
        if (Settings.isLes() && focused) {
            editor.drawModeIndicator(painter, x + contentWidth - 2 - 2, textY);
        }

        int textX = x + 4;
        if (Settings.isLes()) {
            editor.drawText(painter, textX, textY, ThemeManager.getDisabledColor());
        } else {
            painter.setFont(font);
            painter.setColor(ThemeManager.getDisabledColor());
            painter.drawText(text, textX, textY, 20, contentWidth - textX - 2);
        }
    }

    public void onFocus() {
        super.onFocus();
        // onFocus moves the parent's layout from the base height to the height with the message,
        // matching paint, which shows the message only when focused. onShow applies the same
        // change in the opposite direction.
        parent.shiftItem(this, getHeight(), getDisplayHeight());
    }

    public void onShow() {
        super.onShow();
        parent.shiftItem(this, getDisplayHeight(), getHeight());
    }

    /**
     * Ticks count only while shown. Two ticks at -1 post a field event, and pending states repaint
     * so the dots animate.
     */
    public void run() {
        if (!isShown()) {
            return;
        }
        tickCount++;
        if (tickCount >= 2 && status == -1) {
            tickCount = 0;
            EventDispatcher.enqueue(AppEvent.fieldEvent(this));
        }
        if (status == -1 || status == -2) {
            repaint();
        }
    }

    public void notifyChanged() {
        status = -2;
        listener2.onFieldChanged(this);
    }

    public void edit() {
        notifyChanged();
    }

    public void onResultMessage(Object source, String text) {
        super.onResultMessage(source, text);
        notifyChanged();
    }

    public void onTextChanged(Object source, String text) {
        super.onTextChanged(source, text);
        tickCount = 0;
        // Each change restarts the two-tick wait. Filling the field up to maxLength submits it at
        // once without waiting.
        status = text.length() == 0 ? (byte) -3 : (byte) -1;
        wrappedLines = null;
        relayout();
        repaint();
        if (text.length() == maxLength) {
            notifyChanged();
        }
    }

    public void setValue(byte status, String text) {
        this.status = status;
        if (StringUtil.isEmpty(text)) {
            wrappedLines = null;
        } else {
            // The message is wrapped to the screen width so computeHeight can count its lines.
            wrappedLines = StringUtil.wrapLines(text, font, 2, DisplayBase2.screenWidth - 2);
        }
        relayout();
        listener2.onFieldStateChanged(this, isValid());
        repaint();
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public byte getStatus() {
        return status;
    }

    public boolean isValid() {
        return status == 1;
    }

    public void setText(String text) {
        super.setText(text);
        // Resets the status to pending-empty but keeps any wrapped message.
        status = -3;
    }

    public String getValue() {
        return text;
    }

    public String getName() {
        return fieldName;
    }

    public boolean shouldRun() {
        // Runs only while the field is not locked.
        return !locked;
    }

    public String toString() {
        return super.toString();
    }

}
