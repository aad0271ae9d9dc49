/*
 * Builds the chat list screen from ConversationStore and routes its menu commands. buildItems
 * appends every room in the order StringUtil.sort gives, then a separator when any row exists,
 * then every chat item in reverse index order. When nothing was appended, a wrapped hint offers
 * three commands and the left soft label reads "Start Chat". handleCommand sends "Start Chat" to
 * select mode and passes other names to the static handleMenu.
 */
import java.util.Vector;

public class ChatsScreen extends ListScreen implements CommandTarget {
    /**
     * Starts true, so the constructor shows the hint. buildItems recomputes it from the row count,
     * and resetStartPrompt sets it back to true.
     */
    private boolean showStartPrompt = true;

    public ChatsScreen() {
        super("Chats");
        this.enabled = true;
        if (this.showStartPrompt) {
            showEmptyHint();
        }
    }

    @Override
    public void handleCommand(String name) {
        // "Start Chat" is the left label only while the hint is up. Any other name goes to
        // handleMenu, where unknown names do nothing.
        if ("Start Chat".equals(name)) {
            startSelectMode();
            return;
        }
        handleMenu(name);
    }

    public static void handleMenu(String command) {
        if ("New Chat".equals(command)) {
            Ads.contactsForm.showScreen();
        } else if ("Join 2go Room".equals(command)) {
            ChatRoom.refreshChat();
        } else if ("New Private Room".equals(command)) {
            ConversationStore.getInstance().showRoomCreator();
        }
    }

    public void onSelect() {
        startSelectMode();
    }

    @Override
    public String getLeftLabel() {
        // Falls back to the inherited label once buildItems has found at least one row.
        return this.showStartPrompt ? "Start Chat" : super.getLeftLabel();
    }

    public void resetStartPrompt() {
        this.showStartPrompt = true;
    }

    public void showNotify() {
        super.showNotify();
        // Clears the device alert each time this screen becomes visible.
        DeviceInfo.setAlert(false);
    }

    public void buildItems() {
        Vector rooms = new Vector();
        for (int i = 0; i < ConversationStore.getInstance().getRoomCount(); ++i) {
            rooms.addElement(ConversationStore.getInstance().getRoom(i));
        }
        StringUtil.sort(rooms);

        for (int i = 0; i < rooms.size(); ++i) {
            appendItem(((ChatRoom) rooms.elementAt(i)).getDetail());
        }

        // With two rooms, the separator follows them and comes before the chats. With no rooms, no
        // separator is added at this point.
        if (size() != 0) {
            appendItem(new SeparatorItem(true, 0, 0));
        }

        // Counts down from the last index, so the store's last chat item appears first under the
        // separator.
        for (int i = ConversationStore.getInstance().getItemCount() - 1; i >= 0; --i) {
            appendItem(ConversationStore.getInstance().getItem(i).getDetail());
        }

        // True only when no room, separator or chat row was appended.
        this.showStartPrompt = size() == 0;
        if (this.showStartPrompt) {
            showEmptyHint();
        }
    }

    private void showEmptyHint() {
        TextItem2.createWrapped("Conversations with your friends and Rooms you've joined will appear here.",
                this, new String[]{"New Chat", "Join 2go Room", "New Private Room"});
        setCommandListener(this);
    }

    public boolean isPendingRebuild() {
        return this.pendingRebuild;
    }

    public String getSelectedText() {
        return "Chats";
    }

    public void updateItemStates() {
        for (int i = 0; i < size(); ++i) {
            ListItem item = getItem(i);
            // Only contact rows are refreshed. Rooms and the separator are skipped.
            if (item instanceof ContactListItem) {
                ((ContactListItem) item).updateField(1);
            }
        }
    }
}
