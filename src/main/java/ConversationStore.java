/*
 * Singleton that owns the chat list and the room list, both bounded ordered maps reporting back to
 * this object through onResult. Chats are saved one record per chat in a persistent cache as
 * fields joined by char 1. Rooms are saved as one string through DeviceInfo, using char 19 between
 * rooms, char 16 between fields and char 7 before extra names. Most changes to either list end in
 * Ads.listScreen.rebuild. Room changes also rewrite the stored room string and refresh the friends
 * badge. The maps are static fields, but they are assigned only in the private constructor that
 * getInstance runs.
 */
import java.util.Vector;

public class ConversationStore implements ResultCallback {
    private static ConversationStore instance;
    /**
     * Capacity comes from Settings.getMaxLength. Keys are item names in addItem and full ids in
     * replaceChat and containsChat.
     */
    private static BoundedOrderedMap chatList;
    private static BoundedOrderedMap roomList;
    /**
     * Cached so that updateUnread can notify the main screen only when the value flips.
     */
    private boolean hasUnread;
    private PersistentCache chatStorage;

    public static ConversationStore getInstance() {
        if (instance == null) {
            instance = new ConversationStore();
        }
        return instance;
    }

    private ConversationStore() {
        this.chatStorage = PersistentCache.getInstance("chats", true, true);
        chatList = new BoundedOrderedMap(Settings.getMaxLength(), this);
        roomList = new BoundedOrderedMap(Settings.getMaxRoomsListing(), this);
    }

    /**
     * An empty store, a mismatch between entries and records, or any exception while parsing
     * counts as corrupted. Every such case ends in persistChats, which resets the store, so a
     * fresh install with zero records also triggers a reset.
     */
    public void loadChats() {
        boolean corrupted = false;
        try {
            if (this.chatStorage.getRecordCount() == 0) {
                corrupted = true;
            }
            String[][] entries = (String[][]) null;
            if (!corrupted) {
                entries = this.chatStorage.getAllEntries();
                if (entries.length != this.chatStorage.getRecordCount()) {
                    corrupted = true;
                }
            }
            if (!corrupted && entries != null && entries.length > 0) {
                Vector ordered = new Vector();
                for (int i = 0; i < entries.length; ++i) {
                    String key = entries[i][0];
                    // Field order follows saveChat: 0 name, 1 timestamp, 2 key, 3 stamp, 4
                    // enabled, 5 priority, 6 size, 7 flags. Fields 2, 3 and 6 are not read back
                    // here.
                    String[] parts = StringUtil.split(entries[i][1], (char) 1);
                    String displayName = parts[0];
                    long timestamp = Long.parseLong(parts[1]);
                    boolean enabled = StringUtil.toBoolean(parts[4]);
                    int priority = Integer.parseInt(parts[5]);
                    short flags = Short.parseShort(parts[7]);

                    // Reuses a contact already known to ContactEntry and creates one only when
                    // none exists.
                    ChatRoom2 contact = ContactEntry.getContact(key);
                    if (contact == null) {
                        contact = ContactEntry.addOrUpdateAccount(key, displayName, timestamp, flags);
                    }
                    contact.setLastMessage(MessageCache.loadCachedMessage(contact));
                    contact.setStatusPriority(priority);
                    contact.setOnline(enabled);

                    insertSorted(ordered, contact);
                }
                // Items are added oldest message first. Each addItem call saves the chat again and
                // rebuilds the screen.
                for (int i = 0; i < ordered.size(); ++i) {
                    addItem((RoomInfo) ((ChatRoom2) ordered.elementAt(i)));
                }
            }
        } catch (Exception e) {
            corrupted = true;
        }
        if (corrupted) {
            persistChats();
        }
    }

    /**
     * Places the contact before the first entry with a later last-message time. For example, with
     * times [10, 30] a new 20 lands at index 1, giving [10, 20, 30]. Equal times go after the
     * existing entry. If either side has no last message, that pair is skipped and the contact may
     * end up appended.
     */
    private void insertSorted(Vector ordered, ChatRoom2 contact) {
        for (int i = 0; i < ordered.size(); ++i) {
            ChatRoom2 existing = (ChatRoom2) ordered.elementAt(i);
            if (contact.getLastMessage() != null && existing.getLastMessage() != null
                    && contact.getLastMessage().getTime() < existing.getLastMessage().getTime()) {
                ordered.insertElementAt(contact, i);
                return;
            }
        }
        ordered.addElement(contact);
    }

    /**
     * Only clears the store. Current chats are not written back until saveChat runs for each one.
     */
    public void persistChats() {
        this.chatStorage.reset();
    }

    public void saveChat(ChatRoom2 contact) {
        // A chat that is no longer in the list, or is not marked listed, has its record removed
        // instead of written.
        if (!containsChat(contact) || !contact.isListed()) {
            this.chatStorage.delete(contact.getFullId());
            return;
        }

        // Builds eight fields separated by char 1, in the order loadChats parses them.
        StringBuffer sb = new StringBuffer();
        sb.append(contact.getDisplayName());
        sb.append((char) 1);
        sb.append(contact.getTimestamp());
        sb.append((char) 1);
        sb.append(contact.getKey());
        sb.append((char) 1);
        sb.append(contact.getStamp());
        sb.append((char) 1);
        sb.append(StringUtil.booleanToString(contact.isEnabled()));
        sb.append((char) 1);
        sb.append(contact.getStatusPriority());
        sb.append((char) 1);
        sb.append(contact.getSize());
        sb.append((char) 1);
        sb.append(contact.getFlags());
        this.chatStorage.setString(contact.getFullId(), sb.toString());
    }

    public void addItem(RoomInfo item) {
        // An existing name goes through touch and is neither added nor saved again. The screen is
        // rebuilt either way.
        if (chatList.contains(item.getName())) {
            chatList.touch(item);
            Ads.listScreen.rebuild();
            return;
        }
        chatList.add(item.getName(), item);
        if (item instanceof ChatRoom2) {
            saveChat((ChatRoom2) item);
        }
        Ads.listScreen.rebuild();
    }

    public void removeItem(RoomInfo item) {
        if (item instanceof ChatRoom2 || (item instanceof PrivateRoom)) {
            deleteItem(item);
        } else if (item instanceof ChatRoom) {
            removeRoom((ChatRoom) item);
        }
    }

    private void deleteItem(RoomInfo item) {
        chatList.removeKey(item.getName());
        this.chatStorage.delete(item.getName());
        Ads.listScreen.rebuild();
    }

    /**
     * Passing true forces the flag on. Passing false sets it only if some room or chat item
     * reports isEnabled. The main screen is notified only when the value changed.
     */
    public void updateUnread(boolean check) {
        boolean old = this.hasUnread;
        if (!check) {
            this.hasUnread = false;
            for (int i = 0; i < getRoomCount(); ++i) {
                if (getRoom(i).isEnabled()) {
                    this.hasUnread = true;
                    break;
                }
            }
            if (!this.hasUnread) {
                for (int i = 0; i < getItemCount(); ++i) {
                    if (getItem(i).isEnabled()) {
                        this.hasUnread = true;
                        break;
                    }
                }
            }
        } else {
            this.hasUnread = true;
        }
        if (old != this.hasUnread) {
            AppServices.getScreen().notifyMain();
        }
    }

    public boolean hasUnread() {
        return this.hasUnread;
    }

    public void replaceChat(ChatRoom2 newItem) {
        // Does nothing when no chat is stored under the new item's full id.
        ChatRoom2 old = (ChatRoom2) chatList.get(newItem.getFullId());
        if (old == null) {
            return;
        }
        chatList.replace(old.getFullId(), newItem);
        newItem.refreshUi();
        Ads.listScreen.rebuild();
    }

    public boolean containsChat(ChatRoom2 item) {
        return chatList.contains(item.getFullId());
    }

    public void collectRoomIds() {
        // For ids a and b this sends "a", char 1, "b". The trailing separator is removed, and
        // nothing is sent when no ChatContact is listed.
        StringBuffer roomIds = new StringBuffer();
        for (int i = 0; i < getItemCount(); ++i) {
            RoomInfo info = getItem(i);
            if (info instanceof ChatContact) {
                roomIds.append(((ChatContact) info).getFullId()).append((char) 1);
            }
        }
        if (roomIds.length() == 0) {
            return;
        }
        if (roomIds.length() != 0) {
            roomIds.deleteCharAt(roomIds.length() - 1);
        }
        ServerConnection.getInstance().sendPrr(roomIds.toString());
    }

    public int getItemCount() {
        return chatList.size();
    }

    public RoomInfo getItem(int index) {
        return (RoomInfo) chatList.get(index);
    }

    public void clearAll() {
        chatList.clear();
        if (Ads.listScreen != null) {
            Ads.listScreen.resetStartPrompt();
        }
        updateUnread(false);
    }

    public boolean hasRoomWithId(long roomId) {
        for (int i = 0; i < getItemCount(); ++i) {
            RoomInfo info = getItem(i);
            // Matches the given id against each chat's timestamp, not its name.
            if (info instanceof ChatRoom2 && ((ChatRoom2) info).getTimestamp() == roomId) {
                return true;
            }
        }
        return false;
    }

    public void saveRooms() {
        // False while loadRooms runs, so each addRoom call made during loading does not rewrite
        // the stored string.
        if (!ChatRoom.defaultEnabled) {
            return;
        }
        // Each room is written as id, char 16, name followed by char 7 and each extra name, char
        // 16, last activity, char 16, topic, char 19.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < getRoomCount(); ++i) {
            ChatRoom room = getRoom(i);
            sb.append(room.roomId);
            sb.append((char) 16);
            sb.append(room.roomName);
            if (room.users != null) {
                for (int j = 0; j < room.users.size(); ++j) {
                    sb.append((char) 7);
                    sb.append(room.users.elementAt(j));
                }
            }
            sb.append((char) 16);
            sb.append(room.getLastActivity());
            sb.append((char) 16);
            sb.append(room.getTopicText());
            sb.append((char) 19);
        }
        // With no rooms, null is stored. Otherwise the trailing char 19 is dropped.
        if (sb.length() == 0) {
            DeviceInfo.storeRooms(null);
        } else {
            sb.deleteCharAt(sb.length() - 1);
            DeviceInfo.storeRooms(sb);
        }
    }

    public void loadRooms() {
        String s = DeviceInfo.loadStoredRooms();
        if (s == null) {
            return;
        }
        String[] parts = StringUtil.split(s, (char) 19);
        ChatRoom.defaultEnabled = false;
        for (int i = 0; i < parts.length; ++i) {
            String[] details = StringUtil.split(parts[i], (char) 16);
            String time = details[2];
            String id = details[0];
            // The first char 7 piece is the room name. Any further pieces become the room's users
            // list.
            String[] users = StringUtil.split(details[1], (char) 7);
            String topic = details[3];
            // The stored id goes in as senderId, which addRoom uses as the map key. The name goes
            // in as roomId, and joined is false.
            ChatRoom room = addRoom(users[0], id, Long.parseLong(time), false, topic);
            if (users.length > 1) {
                room.users = new Vector();
                for (int j = 1; j < users.length; ++j) {
                    room.users.addElement(users[j]);
                }
            }
        }
        ChatRoom.defaultEnabled = true;
    }

    public ChatRoom findRoom(String idOrName) {
        return (ChatRoom) roomList.get(idOrName);
    }

    public int getRoomCount() {
        return roomList.size();
    }

    public ChatRoom getRoom(int index) {
        return (ChatRoom) roomList.get(index);
    }

    private ChatRoom findRoomByPrefix(String roomId) {
        // Compares everything before the last '-'. For "abc-12" the prefix is "abc", which matches
        // a listed room "abc-7". Ids without a '-' never match.
        int dash = roomId.lastIndexOf(45);
        if (dash == -1) {
            return null;
        }
        String contact = roomId.substring(0, dash);
        for (int i = 0; i < getRoomCount(); ++i) {
            ChatRoom room = getRoom(i);
            dash = room.getRoomId().lastIndexOf(45);
            if (dash == -1) {
                continue;
            }
            if (room.getRoomId().substring(0, dash).equals(contact)) {
                return room;
            }
        }
        return null;
    }

    /**
     * Matches either a room's own name or any name in its users list.
     */
    public ChatRoom findRoomByName(String roomName) {
        for (int i = 0; i < getRoomCount(); ++i) {
            ChatRoom room = getRoom(i);
            if (room.roomName.equals(roomName)) {
                return room;
            }
            if (room.users != null) {
                for (int j = 0; j < room.users.size(); ++j) {
                    if (((String) room.users.elementAt(j)).equals(roomName)) {
                        return room;
                    }
                }
            }
        }
        return null;
    }

    public ChatRoom addRoom(String roomId, String senderId, long timestamp, boolean flag, String name) {
        // A room already keyed by senderId gains roomId as an extra user name unless that name is
        // already present. Otherwise a new room is built, and unless merging is disabled, a room
        // found by name or by id prefix is marked for replacement.
        ChatRoom existingById = findRoom(senderId);
        ChatRoom fallback = null;
        if (existingById == null) {
            if (!DeviceInfo.isRoomMergeDisabled()) {
                fallback = findRoomByName(roomId);
                if (fallback == null) {
                    ChatRoom byPrefix = findRoomByPrefix(senderId);
                    fallback = byPrefix;
                }
            }
            existingById = new ChatRoom(roomId, senderId, timestamp);
        } else {
            if (existingById.users == null) {
                existingById.users = new Vector();
            }
            if (!existingById.roomName.equals(roomId) && !existingById.users.contains(roomId)) {
                existingById.users.addElement(roomId);
            }
        }
        existingById.joined = flag;
        // joined mirrors the flag, and onLeft runs only when it is true.
        if (flag) {
            existingById.onLeft();
        }
        existingById.setTopic(name, false);
        if (fallback != null) {
            // The merged room's old entry is dropped before the new room is stored under senderId.
            roomList.removeValue(fallback);
        }
        roomList.add(senderId, existingById);
        saveRooms();
        ServerConnection.getInstance().addListener(existingById);
        existingById.refreshState();
        updateBadge();
        Ads.listScreen.rebuild();
        return existingById;
    }

    public void updateBadge() {
        // The badge is refreshed only while the connection is active and a menu exists.
        if (!ServerConnection.getInstance().isActive()) {
            return;
        }
        if (Ads.menu != null) {
            Ads.menu.updateFriendsBadge();
        }
    }

    public void removeRoom(ChatRoom room) {
        roomList.removeKey(room.getRoomId());
        saveRooms();
        Ads.listScreen.rebuild();
        updateBadge();
    }

    public void trimRooms() {
        int count = roomList.size();
        // Reapplies the current setting as the capacity. The non-short-circuit | makes
        // removeExpired run even when the count already exceeded the limit.
        roomList.setCapacity(Settings.getMaxRoomsListing());
        if (count > Settings.getMaxRoomsListing() | removeExpired()) {
            Ads.listScreen.rebuild();
        }
    }

    public boolean removeExpired() {
        boolean removed = false;
        for (int i = 0; i < getRoomCount(); ++i) {
            ChatRoom room = getRoom(i);
            // Idle rooms are removed by their room id, and a rebuild follows if any were removed.
            if (room.isIdle()) {
                roomList.removeKey(room.getRoomId());
                removed = true;
            }
        }
        if (removed) {
            Ads.listScreen.rebuild();
        }
        return removed;
    }

    public void clearRooms() {
        roomList.clear();
        updateUnread(false);
    }

    public boolean hasUnreadFor(String prefix) {
        for (int i = 0; i < getRoomCount(); ++i) {
            ChatRoom room = getRoom(i);
            // Returns the enabled state of the first room whose id starts with the prefix, and
            // false if none does.
            if (room.roomId.startsWith(prefix)) {
                return room.isEnabled();
            }
        }
        return false;
    }

    public void showRoomCreator() {
        // Sends the request only when checkReady passes.
        if (!ServerConnection.getInstance().checkReady()) {
            return;
        }
        ServerConnection.getInstance().sendCpc();
    }

    @Override
    public void onResult(BoundedOrderedMap map, Object entry) {
        // The map instance decides the cast. Entries reported by the room map are treated as
        // ChatRoom, and those from the chat map as RoomInfo.
        if (map == roomList) {
            ((ChatRoom) entry).setFlag(true);
        } else if (map == chatList) {
            ((RoomInfo) entry).setFlag(true);
        }
    }
}
