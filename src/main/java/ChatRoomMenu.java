/**
 * Conversation whose chat view offers clearing and closing the chat.
 */
public class ChatRoomMenu extends ChatRoom2 {

    public ChatRoomMenu(String title, String icon, long id,
                        short archiveCount) {
        // Hands ChatRoom2 the caller's title, icon, id and archive count, plus fixed null, -6 and
        // empty-string arguments.
        super(title, icon, null, -6, "", id,
                archiveCount);
    }

    public void refresh() {
        if(!hasScreen()) return;

        // Clearing before adding keeps repeated refresh calls from piling up duplicate menu items.
        chatView.clearMenuItems();
        chatView.addMenuItem("Clear Messages");
        chatView.addMenuItem("Close Chat");
    }

    public int getX2() {
        return ThemeManager.getGrayDark();
    }

    public int getY2() {
        return ThemeManager.getGrayDark();
    }

}
