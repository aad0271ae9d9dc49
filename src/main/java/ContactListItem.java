/**
 * A chat-list row that draws one RoomInfo: an optional avatar, status icons, the owner name, a
 * one-line message preview or a typing note, the time of the last message and a trailing icon.
 * computeHeight sizes the row and fills the static vertical offsets shared by every row, so it has
 * to run before paint uses them. updateField refreshes the preview or the time when the chat
 * changes. getMenu builds the row's options from the chat's type and state.
 */
public class ContactListItem extends ListItem {

    private static final Font2 timeFont = ThemeManager.smallStyle;
    private static final Font2 typingFont = ThemeManager.smallStylePress;
    /**
     * Vertical offsets shared by all rows; -1 means not yet computed, and the first computeHeight
     * call sets them.
     */
    private static int avatarY = -1;
    private static int nameY = -1;
    private static int iconY = -1;
    private static int timeY = -1;
    /**
     * Per-row positions recomputed on every computeHeight call from the current message layout.
     */
    private int messageRightX;
    private int statusY;
    private RoomInfo chat;
    private TextLine messageLayout;
    private String timeText;

    public ContactListItem(RoomInfo chat) {
        this.chat = chat;
        // Both fields are filled at construction so the preview layout and the time text are set
        // before the row is first measured or painted.
        updateField(0);
        updateField(1);

    }

    public void paint(Painter p, int width, int height, boolean selected) {

        if (selected) {
            drawFrame(p, 0, 0, width, height);
        } else {
            // Unselected locked chats get a filled background, and every unselected row gets a
            // separator line along its bottom edge.
            if (chat.isLocked()) {
                p.setColor(ThemeManager.getCursorColor());
                p.fillRect(0, 0, width, height);
            }
            p.setColor(ThemeManager.getWarnColor());
            p.drawLine(0, height, width, height);
        }


        int x = 2;
        int rightX = width - 4;
        int iconSize = getIconSize();
        int iconSpacing = iconSize + 2;

        if (DeviceInfo.isShowPics()) {
            PixelImage pi = chat.getImage();
            // A chat without an image gets an outlined square of avatar size, so the text column
            // starts at the same x either way.
            if (pi == null) {
                p.setColor(ThemeManager.getTextColorCopy());
                p.drawRect(x, avatarY, ThemeManager.avatarSize - 1,
                        ThemeManager.avatarSize - 1);
            } else {
                p.drawImage(pi, x, avatarY, 20);
                int xform = chat.getX();
                if (xform != -1) {
                    ThemeManager.drawIcon(p, xform,
                            x + pi.getWidth() - iconSize - 1,
                            avatarY + pi.getHeight() - iconSize - 1,
                            20);
                }
            }

            // The text shifts right by the avatar width plus 4 pixels only when pictures are
            // shown.
            x += ThemeManager.avatarSize + 4;
        }

        int statussize = chat.getLimit();
        int statuscol = StringUtil.iconIdOf(chat.getY());
        int iconid = chat.getCount();

        int rightEdge = rightX;
        // Left edge of the text column, kept so the message line starts under the status icon
        // rather than after it.
        int lefttX = x;

        if (statussize != -1) { //Print status icon
            ThemeManager.drawIcon(p, statussize, x, iconY, 20);
            x += iconSpacing;
        }

        p.setColor(chat.getX2());
        // The name is clipped one icon slot short of the right edge, leaving room for the trailing
        // icon; the returned end x places the status colour icon 2 pixels after the name.
        int nameRight = StringUtil.drawClipped(p, chat.getOwner(), x, nameY, (rightEdge - iconSpacing),
                ThemeManager.pickStyle(true), 20);

        //Print status color icon
        if (statuscol != -1) {
            nameRight = nameRight + 2;
            ThemeManager.drawIcon(p, statuscol, nameRight, iconY, 20);
        }

        // width left for the message line, next to the time
        int textX = lefttX;
        // Example: a 176-pixel row gives rightX 172; with a time 30 pixels wide and textX 46, the
        // message gets 172 - 30 - 2 - 46 = 94 pixels.
        int textWidth = rightX - timeFont.stringWidth(timeText) - 2 - textX;
        p.setColor(chat.getY2());
        if (chat.isActive()) {
            StringUtil.drawClipped(p, "Typing...", textX, timeY, textX + textWidth,
                    typingFont, 20);
        } else {
            // A message icon, when there is one, takes one icon slot from the start of the message
            // line.
            int xx = chat.getSize();
            if (xx != -1) {
                ThemeManager.drawIcon(p, xx,
                        textX, statusY, 20);
                textWidth -= iconSpacing;
                textX += iconSpacing;
            }

            StringUtil.drawTextLine(p, messageLayout, textX, timeY,
                    messageRightX, textX + textWidth);
        }

        p.setColor(chat.getY2());
        p.setFont(timeFont);
        p.drawString(timeText, rightX, timeY, 24);

        //  Print trailing icon
        ThemeManager.drawIcon(p, iconid, rightEdge, iconY, 24);
    }

    public int computeHeight() {
        int iconSize = ThemeManager.getIconSpan();
        int nameHeight = ThemeManager.pickStyle(true).getHeight();
        int bigHeight = Math.max(nameHeight, iconSize);

        int innerHeight = (bigHeight
                + 2 + messageLayout.getHeight());

        if (innerHeight < ThemeManager.avatarSize) {
            itemHeight = 3 + ThemeManager.avatarSize + 3;
        } else {
            itemHeight = 3 + innerHeight + 3;
        }

        // The offsets are computed once, from the first row measured, and then shared by every
        // row.
        if (nameY == -1) {
            avatarY = (itemHeight - ThemeManager.avatarSize) >> 1;
            nameY = 3 + ((bigHeight - nameHeight) >> 1);
            iconY = 3 + ((bigHeight - iconSize) >> 1);
            timeY = nameY + bigHeight + 2;
        }
        messageRightX = timeY - messageLayout.getBaseline();
        // Places a message icon so that its bottom meets the baseline of the message font.
        statusY = timeY + messageLayout.font.getBaselinePosition() - iconSize;

        return itemHeight;
    }

    public RoomInfo getChat() {
        return chat;
    }

    public void onFocus() {
        super.onFocus();
        // A focused row makes its chat the command listener of the parent screen, so menu commands
        // go to that chat.
        parent.setCommandListener(chat);
    }

    public boolean isTappable() {
        return true;
    }

    public void onResize(int w, int h) {
        chat.handleCommand("Open Chat");
    }

    public boolean isInteractive() {
        return true;
    }

    /**
     * Field 0 rebuilds the message preview from the chat's key and re-lays out the row; field 1
     * reformats the timestamp. Any other value does nothing.
     */
    public void updateField(int field) {
        switch (field) {
            case 0:
                // Only updating the message line
                messageLayout = TextLine.firstLine(chat.getKey(), timeFont);
                relayout();
                break;

            case 1:
                long timestamp = chat.getStamp();
                // A stamp of -1 clears the time text without a repaint.
                if (timestamp == -1) {
                    timeText = "";
                    break;
                }
                String newTime = StringUtil.formatTime(
                        timestamp);

                // An unchanged time string returns early and skips the repaint.
                if (newTime.equals(timeText)) {
                    return;
                }

                timeText = newTime;
                repaint();
                break;
        }
    }

    public ItemList getMenu() {
        ItemList menu;
        menu = new ItemList();
        menu.addItem("New Chat");
        menu.addItem("New Private Room");
        menu.addItem("Join 2go Room");
        menu.addSeparator();
        menu.addItem("Open Chat");

        // Hidden chats get profile entries. Open private rooms and joined chat rooms get room
        // entries and return without Close Chat. All other chats end with Close Chat, including
        // private rooms that are not open, and unjoined chat rooms also get Rejoin room.
        if (chat.isHidden()) {
            menu.addItem("View Profile");
            menu.addItem("View Photos");
        } else if (chat instanceof PrivateRoom) {
            PrivateRoom room = ((PrivateRoom) chat);
            if (room.isOpen()) {
                menu.addItem("Show Users");
                menu.addItem("Rename Group");
                if (room.isModerator()) {
                    menu.addItem("Kick User");
                }
                menu.addItem("Leave Room");
                return menu;
            }
        } else if (chat instanceof ChatRoom) {
            if (((ChatRoom) chat).isJoined()) {
                menu.addItem("Show Users");
                menu.addItem("Report Abuse");
                menu.addItem("Leave Room");
                return menu;
            } else {
                menu.addItem("Rejoin room");
            }
        }

        menu.addItem("Close Chat");

        return menu;
    }

    public boolean hasMenu() {
        return true;
    }
}
