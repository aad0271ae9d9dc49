/*
 * Keeps a static registry of every contact in two collections: a Vector kept sorted by lowercased
 * display name, and a Hashtable keyed by full id. register, remove and clear keep the two in step,
 * and only the static addOrUpdate and addIfAbsent methods create entries. The type field selects
 * behaviour through the is predicates, and the status char drives the availability checks. When a
 * ChatRoom2 with an open conversation is removed, it is replaced in ConversationStore by a
 * ChatRoomMenu placeholder. register later moves a placeholder's message, online state and screen
 * into the full contact that replaces it. A refresh cycle follows a fixed order: markAllDirty,
 * then addOrUpdate calls that clear dirty on entries they update in place, then removeStale.
 */
import java.util.Hashtable;
import java.util.Vector;

public class ContactEntry implements CommandTarget, ImageListener, MediaInfo {
    /**
     * getBuddyAt and every index-based helper read this Vector. insertSorted keeps it ordered by
     * display name, ignoring case.
     */
    private static final Vector allEntries = new Vector();
    /**
     * Keyed by full id, not display name.
     */
    private static final Hashtable entriesByName = new Hashtable();

    protected int type;
    protected ListItem view;
    public FriendGroup group;
    /**
     * Set by markAllDirty on saved entries and cleared when an update finds the entry. removeStale
     * removes saved entries still marked.
     */
    protected boolean dirty;
    /**
     * Serves both as the timestamp returned by getTimestamp and as the thumbnail cache key.
     */
    protected long groupId;
    protected short flags;

    /**
     * Status letter read by the availability predicates. A new entry defaults to 'U'.
     */
    public char status = 'U';
    protected String statusText;
    protected int listIndex = -1;

    private String fullId;
    private String displayName;
    private String previousName;

    /**
     * Raised only by addOrUpdateBuddy and lowered by remove for temporary entries. It feeds the
     * friends badge and hasTemporary.
     */
    private static int temporaryCount = 0;

    protected ContactEntry(String fullId, String displayName,
                           FriendGroup group, int type, long groupId,
                           short flags, char status, String statusText) {
        this.fullId = fullId;
        this.displayName = displayName;
        this.type = type;
        this.group = group;
        this.status = status;
        this.statusText = statusText;
        this.groupId = groupId;
        this.flags = flags;
    }

    public void removeContact(boolean notifyServer) {
    }

    protected void refresh() {
    }

    /**
     * Unknown types map to 0.
     */
    public static int getIconId(int type) {
        switch (type) {
            case 0:
                return 13;
            case 1:
                return 14;
            case 2:
                return 22;
            case 3:
                return 15;
            case 5:
                return 24;
            default:
                return 0;
        }
    }

    public final ListItem getView() {
        return this.view;
    }

    public final String getUsername() {
        // Returns the part before the first "@", so "name@host" gives "name". An id without "@"
        // makes substring throw StringIndexOutOfBoundsException.
        return this.fullId.substring(0, this.fullId.indexOf("@"));
    }

    public final int getType() {
        return this.type;
    }

    public final String getFullId() {
        return this.fullId;
    }

    public final void setGroupName(String groupName, boolean save) {
        // Does nothing when the entry has no group or is already in the named group. A group-less
        // entry therefore never gains a group here.
        if (this.group == null || this.group.getName().equals(groupName))
            return;
        this.group = FriendGroup.findByName(groupName);
        if (this.group == null)
            this.group = FriendGroup.getOrCreate(groupName);
        // Only a save request sends the new group to the server. Local updates from server data
        // pass false.
        if (save)
            ServerConnection.getInstance().sendRr(this.getFullId(), groupName);
    }


    public String getDisplayName() {
        return displayName;
    }

    /**
     * Keeps the old name for getPreviousName, then removes and reinserts the entry so the Vector
     * stays sorted.
     */
    public void setDisplayName(String displayName) {
        this.previousName = this.displayName;
        this.displayName = displayName;
        reposition(this);
    }

    public String getPreviousName() {
        return previousName;
    }

    public String toString() {
        return super.toString();
    }

    public static final void ensureCapacity(int cnt) {
        allEntries.ensureCapacity(cnt);
    }

    public static final ContactEntry getBuddyAt(int index) {
        return (ContactEntry) allEntries.elementAt(index);
    }

    public static final ContactEntry getBuddy(String fullId) {
        return (ContactEntry) entriesByName.get(fullId);
    }

    /**
     * Returns null for entries that are not ChatRoom2, so callers iterating by index must skip
     * nulls.
     */
    public static final ChatRoom2 getContactAt(int index) {
        return allEntries.elementAt(index) instanceof ChatRoom2 ?
                (ChatRoom2) allEntries.elementAt(index) : null;
    }

    public static final ChatRoom2 getContact(String fullId) {
        ContactEntry entry = (ContactEntry) entriesByName.get(fullId);
        return entry instanceof ChatRoom2 ? (ChatRoom2) entry : null;
    }

    public static final ChatContact getChatAt(int index) {
        return allEntries.elementAt(index) instanceof ChatContact ?
                (ChatContact) allEntries.elementAt(index) : null;
    }

    public static final ChatContact getChat(String fullId) {
        ContactEntry entry = (ContactEntry) entriesByName.get(fullId);
        return entry instanceof ChatContact ? (ChatContact) entry : null;
    }

    public static final ChatContact getChatByUsername(String username) {
        // Builds the full id by appending the domain from Ads to the username.
        return getChat(new StringBuffer().append(username).append(Ads.getDomain()).
                toString());
    }

    /**
     * Linear scan over ChatRoom2 entries that returns the full id of the first exact display-name
     * match.
     */
    public static final String findFullIdByName(String displayName) {
        for (int i = 0, cnt = size(); i < cnt; i++) {
            ChatRoom2 entry = getContactAt(i);
            if (entry != null &&
                entry.getDisplayName().equals(displayName))
                return entry.getFullId();
        }
        return null;
    }

    /**
     * A type 0 entry is updated in place and marked clean. A temporary entry is dropped and
     * replaced. Any other existing entry but the conversation placeholder is taken out of both
     * collections before register adds the new one; register takes over the placeholder.
     */
    public static final ContactEntry addOrUpdateChat(String fullId,
            String displayName, String groupName, String message,
            long timestamp, short flags) {
        ContactEntry entry = getBuddy(fullId);
        if (entry != null) {
            if (entry.isHidden()) {
                ChatContact chat = (ChatContact) entry;
                chat.setGroupId(timestamp);
                chat.setStatusText(message);
                chat.setFlags(flags);
                chat.renameContact(displayName, false);
                chat.setGroupName(groupName, false);
                // Clearing dirty keeps the entry through the next removeStale.
                chat.dirty = false;
                return chat;
            }
            if (entry.isTemporary()) {
                // remove also cleans up the group, lowers temporaryCount and rebuilds the chat
                // list. The branch below only drops the entry from both collections.
                remove(fullId);
            } else if (!entry.isPending()) {
                allEntries.removeElement(entry);
                entriesByName.remove(fullId);
            }
        }
        // New chats get type 0, which makes them hidden and saved entries.
        entry = new ChatContact(fullId, displayName,
                                      FriendGroup.getOrCreate(groupName),
                                      0, message,
                                      timestamp, flags);
        register(entry);
        return (ChatContact) entry;
    }

    /**
     * A missing entry, or a type -6 entry, is replaced by a new ChatRoom2 through register, which
     * takes over a ChatRoomMenu placeholder's state. Any other existing contact is updated in
     * place.
     */
    public static final ChatRoom2 addOrUpdateContact(String fullId,
            String displayName, String groupName, int type,
            String statusText, long timestamp) {
        ChatRoom2 entry = ContactEntry.getContact(fullId);
        if (entry == null || entry.getType() == -6) {
            entry = new ChatRoom2(fullId, displayName,
                                         FriendGroup.getOrCreate(groupName),
                                         type, statusText, timestamp, (short) -1);
            register(entry);
        } else {
            entry.renameContact(displayName, false);
            entry.setGroupName(groupName, false);
            entry.statusText = statusText;
            entry.groupId = timestamp;
        }
        return entry;
    }

    /**
     * An existing ChatRoom2 is updated in place. Otherwise a ChatRoomMenu is registered.
     */
    public static final ChatRoom2 addOrUpdateAccount(String fullId,
            String displayName, long timestamp, short flags) {
        ChatRoom2 entry = getContact(fullId);
        if (entry != null) {
            entry.renameContact(displayName, false);
            entry.setFlags(flags);
            entry.groupId = timestamp;
        } else {
            entry = new ChatRoomMenu(fullId, displayName, timestamp, flags);
            register(entry);
        }
        return entry;
    }

    /**
     * An existing temporary entry is updated in place as a FriendRequest2. Any other entry under
     * the id is removed first. A new request raises temporaryCount and updates the friends badge.
     */
    public static final ContactEntry addOrUpdateBuddy(String fullId,
            String displayName, String message, long timestamp, short flags) {
        ContactEntry entry = (ContactEntry) entriesByName.get(fullId);
        if (entry != null) {
            if (entry.isTemporary()) {
                FriendRequest2 request = (FriendRequest2) entry;
                request.setDisplayName(displayName);
                request.setGroupId(timestamp);
                request.setFlags(flags);
                request.statusText = message;
                request.dirty = false;
                return entry;
            } else {
                remove(fullId);
            }
        }

        FriendRequest2 request = new FriendRequest2(fullId, displayName,
                message, timestamp, flags);
        register(request);
        temporaryCount++;

        // The alert is raised only while connected and when the friends list is not on screen.
        if (ServerConnection.getInstance().isActive() &&
            !Ads.contactsForm.isShown()) {
            DeviceInfo.setAlert(true);
        }
        Ads.menu.updateFriendsBadge();
        return request;
    }

    /**
     * Callers must first take any non-placeholder entry with the same id out of the Vector.
     * Otherwise insertSorted adds a second copy while put keeps only the new one in the table.
     */
    private static void register(ContactEntry entry) {
        ContactEntry existing = getBuddy(entry.getFullId());

        // A full contact takes over the state of its conversation placeholder.
        if (entry instanceof ChatRoom2 &&
            existing instanceof ChatRoomMenu) {
            ChatRoom2 chat = (ChatRoom2) entry;
            ChatRoomMenu oldChat = (ChatRoomMenu) existing;
            chat.setLastMessage(oldChat.getLastMessage());
            chat.setOnline(oldChat.isEnabled());
            if (oldChat.hasScreen()) {
                chat.copyFrom(oldChat);
                if (oldChat.isWindowShown()) {
                    chat.getScreen().requestFullRedraw();
                }
            }
            // The placeholder leaves both collections before the full contact is inserted.
            // ConversationStore and MessageCache are then pointed at the new object.
            allEntries.removeElement(existing);
            entriesByName.remove(entry.getFullId());
            ConversationStore.getInstance().replaceChat((ChatRoom2) entry);
            MessageCache.refreshMessages((ChatRoom2) entry);
        }

        insertSorted(entry);
        entriesByName.put(entry.getFullId(), entry);
    }

    private static void reposition(ContactEntry entry) {
        allEntries.removeElement(entry);
        insertSorted(entry);
    }

    // Keeps the list ordered by display name, ignoring case.
    private static void insertSorted(ContactEntry entry) {
        // Scans from the end for the last entry that sorts strictly before the new one and inserts
        // right after it. So equal names go in front of existing equal ones. Inserting "Cat" into
        // [ann, bob, dan] stops at bob and gives [ann, bob, Cat, dan]; an empty list inserts at 0.
        for (int i = size() - 1; i >= 0; i--) {
            if (getBuddyAt(i).getDisplayName().toLowerCase().compareTo(
                entry.getDisplayName().toLowerCase()) < 0) {
                allEntries.insertElementAt(entry, i + 1);
                return;
            }
        }
        allEntries.insertElementAt(entry, 0);
    }

    public final boolean isListed() {
        // True for types 0, 1, 2, 3 and -6.
        return this.isHidden() || this.isReady() || this.isPending();
    }

    public boolean isPending() {
        return this.type == -6;
    }

    public static final void addIfAbsent(String fullId, String displayName) {
        if (getBuddy(fullId) == null)
            register(new PriorityFriendRequest(fullId, displayName));
    }

    public static void addChatIfAbsent(String fullId, String displayName,
                                       String groupName, String message,
                                       long timestamp) {
        if (getBuddy(fullId) != null) {
            return;
        }
        // Adds a type 5 chat. 0xFFFF cast to short is -1.
        register(new ChatContact(fullId, displayName,
                       FriendGroup.getOrCreate(groupName),
                       5, message, timestamp, (short) 0xFFFF));
    }

    /**
     * The argument is a full id. The entry's group is deleted when no other entry uses it.
     */
    public static final boolean remove(String username) {
        ContactEntry entry = getBuddy(username);

        if (entry == null) {
            return false;
        }

        boolean unusedGroup = true;
        for (int j = 0, cnt = size(); j < cnt; j++) {
            ContactEntry e = (ContactEntry) allEntries.elementAt(j);
            if (e != entry && entry.group == e.group &&
                    entry.group != null) {
                unusedGroup = false;
                break;
            }
        }
        if (unusedGroup && entry.group != null) {
            FriendGroup.remove(entry.group);
        }

        if (entry instanceof ChatRoom2) {
            ChatRoom2 chat = (ChatRoom2) entry;
            // An open conversation survives as a placeholder entry.
            if (ConversationStore.getInstance().containsChat(chat)) {
                ChatRoomMenu oldChat =
                        new ChatRoomMenu(username, chat.getDisplayName(),
                                         chat.getTimestamp(), chat.getFlags());
                oldChat.setLastMessage(chat.getLastMessage());
                oldChat.setOnline(chat.isEnabled());
                if (chat.hasScreen()) {
                    oldChat.copyFrom(chat);
                    if (chat.isWindowShown()) {
                        oldChat.getScreen().requestFullRedraw();
                    }
                }
                ConversationStore.getInstance().replaceChat(oldChat);
                MessageCache.refreshMessages(oldChat);
            } else {
                // A conversation that is not open loses its cached messages.
                MessageCache.removeChatCache(chat);
            }
        }

        entriesByName.remove(username);
        allEntries.removeElement(entry);
        if (entry.isTemporary()) {
            temporaryCount--;
            Ads.menu.updateFriendsBadge();
        }

        ListScreen.rebuildChatList();
        return true;
    }

    /**
     * Applies status 'U' with the current time to every ChatRoom2 and clears its selection. The
     * list is rebuilt only if at least one applyStatusCode call returned true.
     */
    public static final void resetNotifications() {
        boolean updated = false;
        for (int i = 0; i < size(); i++) {
            ChatRoom2 entry = getContactAt(i);
            if (entry != null) {
                updated |= entry.applyStatusCode('U',
                                                 System.currentTimeMillis());
                entry.setSelected(false);
            }
        }
        if (updated) {
            ListScreen.rebuildChatList();
            Ads.listScreen.requestListRedraw();
        }
    }

    public static final int size() {
        return allEntries == null ? 0 : allEntries.size();
    }

    /**
     * Empties both collections and zeroes the request count. FriendGroup entries are left
     * untouched.
     */
    public static final void clear() {
        entriesByName.clear();
        allEntries.removeAllElements();
        temporaryCount = 0;
    }

    public static void refreshAll() {
        for (int i = 0; i < size(); i++) {
            ContactEntry.getBuddyAt(i).refresh();
        }
    }

    public void handleCommand(String s) {
    }

    public void onSelect() {
    }

    /**
     * Stepping i back after a removal re-examines the entry that shifted into slot i. Removing
     * entry 2 of 5 moves the old entry 3 to index 2.
     */
    public static void removeStale() {
        for (int i = 0; i < size(); i++) {
            ContactEntry entry = getBuddyAt(i);
            if (entry.dirty && entry.isSaved() && remove(entry.getFullId())) {
                i--;
            }
        }
    }

    /**
     * Type predicates: 0 is hidden and regular, 5 is visible, -2 and -3 are temporary, and -3 is
     * removed.
     */
    public final boolean isHidden() {
        return this.type == 0;
    }

    public final boolean isVisible() {
        return this.type == 5;
    }

    public final boolean isTemporary() {
        return this.type == -2 ||
                this.type == -3;
    }

    public final boolean isRemoved() {
        return this.type == -3;
    }

    /**
     * Throws NullPointerException when the entry has no group.
     */
    public String getGroupName() {
        return this.group.getName();
    }

    public boolean isReady() {
        return this.type == 1 ||
                this.type == 2 ||
                this.type == 3;
    }

    public static boolean hasTemporary() {
        return temporaryCount > 0;
    }

    public static int getTemporaryCount() {
        return temporaryCount;
    }

    public final long getTimestamp() {
        return this.groupId;
    }

    public PixelImage getImage() {
        return ThumbnailCache.getInstance().getThumb(this.groupId, this);
    }

    public PixelImage getSecondary() {
        return ThumbnailCache.getInstance().peekThumb(this.groupId);
    }

    /**
     * Called when a thumbnail finishes loading. It repaints this entry's view and fully redraws
     * the current screen.
     */
    public void onLoaded(long timestamp, char state, PixelImage image) {
        if (this.view != null) {
            this.view.repaint();
        }

        ListScreen2 screen = AppServices.getScreen().getCurrentScreen();
        if (screen != null) {
            screen.requestFullRedraw();
        }
    }

    public void onProgress(long timestamp, short done, short total) {
    }

    public void onDataHeader(String key, int imageLen, int totalLen,int blockSize, int p4, int p5, int p6) {
    }

    public void onDataLoaded(String key, PixelImage image) {
    }

    public void onDataBlock(String key, int value) {
    }

    /**
     * An unchanged id returns early. A change removes the cached thumbnail stored under the new
     * id.
     */
    public void setGroupId(long groupId) {
        if (this.groupId == groupId)
            return;
        this.groupId = groupId;
        ThumbnailCache.getInstance().removeThumb(groupId);
    }

    public void setFlags(short flags) {
        if (this.flags == flags)
            return;
        this.flags = flags;
    }

    public String getStatusName() {
        return StringUtil.getStatusLabel(this.status);
    }

    public String getTitle2() {
        return this.displayName;
    }

    public String getSubtitle() {
        return getStatusName();
    }

    public boolean isCacheEnabled() {
        return !this.isVisible();
    }

    /**
     * Types 1 to 3 give the same icon ids as getIconId. Every other type gives -1.
     */
    public int getX() {
        switch (this.type) {
            case 1:
                return 14;
            case 2:
                return 22;
            case 3:
                return 15;
            default:
                return -1;
        }    }

    /**
     * When connected, each known status letter maps to a number. When disconnected, or for any
     * other letter, the result is 35.
     */
    public int getLimit() {
        if (ServerConnection.getInstance().isActive()) {
            switch (this.status) {
                case 'A': return 32;
                case 'B': return 34;
                case 'I': return 32;
                case 'R': return 33;
                case 'U': return 35;
            }
        }
        return 35;
    }

    public int getY() {
        return StringUtil.getFlagsIcon(this.flags);
    }

    public boolean isCachePersistent() {
        return true;
    }

    public static void markAllDirty() {
        for (int i = 0; i < size(); i++) {
            ContactEntry entry = getBuddyAt(i);
            if (entry.isSaved()) {
                entry.dirty = true;
            }
        }
    }

    public final String getStatusText() {
        return this.statusText;
    }

    public final short getFlags() {
        return this.flags;
    }

    /**
     * Returns getLimit while connected, otherwise -1.
     */
    public int getIndex() {
        if (ServerConnection.getInstance().isActive()) {
            return getLimit();
        }
        return -1;
    }

    public String getStatusDescription() {
        return StringUtil.getStatusLabel(this.status);
    }

    public char getStatusCode() {
        return this.status;
    }

    /**
     * All positive status checks require a live connection. isOffline and isUnavailable return
     * true whenever there is none.
     */
    public boolean isAvailable() {
        return ServerConnection.getInstance().isActive() &&
                (this.status == 'A' || this.status == 'I');
    }

    public boolean isActive2() {
        return ServerConnection.getInstance().isActive()
               && (this.status == 'A' ||
                   this.status == 'I' ||
                   this.status == 'B');
    }

    public boolean isOffline() {
        return !ServerConnection.getInstance().isActive() ||
                this.status == 'U' ||
                this.status == 'R';
    }

    public boolean isReachable() {
        return ServerConnection.getInstance().isActive() &&
                this.status == 'R';
    }

    public boolean isAway() {
        return ServerConnection.getInstance().isActive() &&
                this.status == 'B';
    }

    public boolean isUnavailable() {
        return !ServerConnection.getInstance().isActive() ||
                this.status == 'U' ||
                this.status == 'X' ||
                this.status == 'D';
    }

    /**
     * Matches groups by name, not identity, and counts only enabled ChatRoom2 entries.
     */
    public static boolean hasContactInGroup(FriendGroup group) {
        String groupName = group.getName();
        for (int i = 0, j = size(); i < j; i++) {
            ChatRoom2 contact = getContactAt(i);
            if (contact != null && contact.isEnabled()) {
                if (contact.group != null &&
                    contact.group.getName().equals(groupName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Only types 0 and -2 take part in the dirty and removeStale cycle.
     */
    public boolean isSaved() {
        return this.type == 0 ||
                this.type == -2;
    }

    public static void setAllVisible(boolean visible) {
        for (int i = 0, j = size(); i < j; i++) {
            ChatRoom2 contact = getContactAt(i);
            if (contact != null && contact.hasScreen()) {
                contact.setSelected(visible);
            }
        }
    }

    /**
     * Only type 0 names get the domain appended.
     */
    public static String decorateName(int type, String name) {
        switch (type) {
            case 0:
                return new StringBuffer().append(name).append(Ads.getDomain()).
                        toString();
            default:
                return name;
        }
    }

    public boolean isEstablished() {
        return this.type == 0 ||
                this.type == 2 ||
                this.type == 1 ||
                this.type == 3;
    }

    public boolean isRegular() {
        return this.type == 0;
    }

    public final boolean isWindowShown() {
        if (hasScreen()) {
            return getScreen().isShown();
        }
        return false;
    }

    /**
     * The base entry has no screen. isWindowShown checks hasScreen first, so it returns false here
     * without calling getScreen.
     */
    public ChatView getScreen() {
        return null;
    }

    public boolean hasScreen() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Reloads the avatar of every ChatRoom2 view. Each view must be a ContactItem, or the cast
     * throws ClassCastException.
     */
    public static void refreshChats() {
        for (int i = 0, j = size(); i < j; i++) {
            ChatRoom2 contact = getContactAt(i);
            if (contact != null) {
                ContactItem view = (ContactItem) contact.getView();
                if (view != null) {
                    view.loadAvatar();
                }
            }
        }
    }
}
