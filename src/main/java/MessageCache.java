/*
 * Keeps each conversation's recent messages in memory and in a persistent store of its own, both
 * keyed by the conversation's full id. New incoming, system and sent messages pass through
 * addMessage, which appends to the in-memory Vector, drops its first element once maxCached is
 * reached, and writes to the store when asked. getMessages fills a Vector from its store on demand
 * in ascending id order, and the lookups and offline routines work on those Vectors. Separately,
 * modelCache maps ids to Screen objects, and nextNlId hands out a persisted rising counter.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory message cache per conversation, backed by persistent stores.
 */
public abstract class MessageCache {
    /** Number of messages to cache in memory */
    private static final int maxCached = AppServices.getPlatform().isSmartphone() ? 50 : 30;

    /**
     * Maps a conversation's full id to its Vector of ChatMessage objects; the offline routines
     * visit only these keys, so a conversation whose messages were never loaded is untouched by
     * them.
     */
    private static final Hashtable messageCache = new Hashtable();
    private static final Hashtable modelCache = new Hashtable();
    /**
     * -1 means the counter has not yet been read from the msgmodel store during this run.
     */
    private static int lastNlId = -1;

    public static Screen getModel(String id) {
        return (Screen) modelCache.get(id);
    }

    public static void putModel(String id, Screen model) {
        modelCache.put(id, model);
    }

    public static void removeModel(String id) {
        modelCache.remove(id);
    }

    public static int nextNlId() {
        PersistentCache store = PersistentCache.getInstance("msgmodel", true, true);
        // The stored value is read only on the first call, with -1 as the getIntOrPut default;
        // each call then adds one and writes the result back before returning it, e.g. a stored 41
        // makes this call return 42 and leaves 42 stored.
        if (lastNlId == -1) lastNlId = store.getIntOrPut("nlid", -1);
        lastNlId++;
        store.setInt("nlid", lastNlId);
        return lastNlId;
    }

    private static PersistentCache openStore(String fullId) {
        // Each conversation gets a store named "mm_" followed by the hashCode of its full id, with
        // maxCached passed along; clearAll removes every store with that prefix.
        return PersistentCache.getInstance("mm_" + fullId.hashCode(), maxCached, false, true);
    }

    // -------------------------------------------------------------------------
    // Remote messages

    /**
     * Checks whether an incoming message can be accepted, and answers with a
     * status code if not. receiveMessage/receiveAttachmentMessage invoke this first
     * and skip processing on denial.
     */
    private static boolean isIncomingAccepted(int chatType, String chatName, long id, long base) {
        ChatRoom2 conv = findChat(chatType, chatName);
        try {
            // No conversation matches the type and name, so status 2 is sent back and the message
            // is refused.
            if (conv == null) {
                ServerConnection.getInstance().sendM2r(
                        chatType, chatName, id, 2);
                return false;
            }

            ScreenBase lastBase = findEarliestBase(conv);
            // A base earlier than the oldest cached ScreenBase is refused with status 0; e.g. base
            // 900 against an earliest time of 1000 is refused, while 1000 or later passes.
            if (lastBase != null && base < lastBase.getTime()) {
                ServerConnection.getInstance().sendM2r(
                        chatType, chatName, id, 0);
                return false;
            }

            // A message of category 1 with this id is already present
            if (findMessageByType(conv, 1, id) != null) {
                // findMessageByType matches the id against getStartTime, so a cached category 1
                // entry whose start time equals this id counts as the duplicate.
                ServerConnection.getInstance().sendM2r(
                        chatType, chatName, id, 0);
                return false;
            }

        } catch (Throwable e) {
            // No opinion. Assume it's okay.
            return true;
        }

        return true;
    }

    /**
     * An accepted message has any image tag removed from its text and is stored through addMessage
     * (written to the store only for a listed conversation). It then becomes the conversation's
     * last message, is shown as a notification on smartphones with alert type 1 enabled, and is
     * finally signalled with notifyChanged.
     */
    public static void receiveMessage(int chatType, String chatName, long msgId, long base, String text) {
        if (!isIncomingAccepted(chatType, chatName, msgId, base)) {
            return;
        }

        // Looked up again because isIncomingAccepted may have passed through its exception branch, so
        // conv can still be null here; each step below is wrapped so one failure does not stop the
        // rest.
        ChatRoom2 conv = findChat(chatType, chatName);

        int imageIndex = 0;
        // The tag's index is kept and the tag is removed from the text; without a tag, imageIndex
        // stays 0 and the text is used as received.
        if (StringUtil.hasImageTag(text)) {
            imageIndex = StringUtil.getImageIndex(text);
            text = StringUtil.stripImageTag(text);
        }

        MediaItemBase buddy = null;
        try {
            // Every later step uses buddy, which is why a failure here ends the method instead of
            // being ignored.
            buddy = ChatMessage.createRemoteTextMessage(
                    conv, text, imageIndex, base, msgId);
        } catch (Throwable e) {
            // Ignore message if this fails
            return;
        }
        try {
            addMessage(conv, buddy, conv.isListed());
        } catch (Throwable e) {
            // Ignore
        }
        try {
            conv.setLastMessage(buddy);
        } catch (Throwable e) {
            // Ignore
        }
        try {
            if (AppServices.getPlatform().isSmartphone()
                    && DeviceInfo.isAlertEnabled(1)) {
                // The notification gets the plain-text form of the stripped text and 12 as its
                // last argument, where addSystemMessage passes 0.
                String msg = StringUtil.toPlainText(text);
                // If creating the message failed, the method has already returned, so no
                // notification is shown.
                AppServices.getPlatform().showNotification(buddy.getSender(), msg, buddy.getTime(), 12);
            }
        } catch (Throwable e) {
            // Ignore
        }
        try {
            buddy.notifyChanged();
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * Follows receiveMessage step by step for a message made by createCallMessage from the
     * attachment values; the text is not searched for an image tag, and the notification shows the
     * message's own getText.
     */
    public static void receiveAttachmentMessage(
            int chatType, String chatName, long msgId, long base, String text,
            String attachmentItem, int attachmentType, int attachmentState) {
        if (!isIncomingAccepted(chatType, chatName, msgId, base)) {
            return;
        }

        ChatRoom2 conv = findChat(chatType, chatName);

        VoiceNote message = null;
        try {
            message = ChatMessage.createCallMessage(
                    conv, msgId, base, text, attachmentItem, attachmentType, attachmentState);
        } catch (Throwable e) {
            // Ignore
            return;
        }
        try {
            addMessage(conv, message, conv.isListed());
        } catch (Throwable e) {
            // Ignore
        }
        try {
            conv.setLastMessage(message);
        } catch (Throwable e) {
            // Ignore
        }
        try {
            if (AppServices.getPlatform().isSmartphone()
                    && DeviceInfo.isAlertEnabled(1)) {
                String msg = message.getText();
                AppServices.getPlatform().showNotification(message.getSender(), msg, message.getTime(), 12);
            }
        } catch (Throwable e) {
            // Ignore
        }
        try {
            message.notifyChanged();
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * Adds a system message to the given conversation.
     * Does not do anything if the conversation is missing.
     */
    public static void addSystemMessage(String chatName, long id, String text) {
        // chatName is used as the getContact key as it stands, without the decorateName step that
        // findChat applies.
        ChatRoom2 conv = ContactEntry.getContact(chatName);
        if (conv == null) {
            return; // Conversation missing
        }

        int imageIndex = 0;
        if (StringUtil.hasImageTag(text)) {
            imageIndex = StringUtil.getImageIndex(text);
            text = StringUtil.stripImageTag(text);
        }

        // Unlike receiveMessage, nothing here is wrapped, so any failure reaches the caller. The id
        // is passed where receiveMessage passes the base time, with 0 as the message id.
        MediaItemBase buddy = ChatMessage.createRemoteTextMessage(
                conv, text, imageIndex, id, 0L);
        addMessage(conv, buddy, conv.isListed());
        conv.setLastMessage(buddy);
        if (AppServices.getPlatform().isSmartphone()
                && DeviceInfo.isAlertEnabled(1)) {
            String msg = StringUtil.toPlainText(text);
            AppServices.getPlatform().showNotification(buddy.getSender(), msg, buddy.getTime(), 0);
        }
    }

    private static ChatRoom2 findChat(int chatType, String chatName) {
        String fullId = ContactEntry.decorateName(chatType, chatName);
        return ContactEntry.getContact(fullId);
    }

    private static ScreenBase findEarliestBase(ChatRoom2 conv) {
        // Reads through getMessages, so the store may be loaded first; the loop keeps the
        // ScreenBase with the smallest getTime, the first one found on a tie, and gives null when
        // no cached message is a ScreenBase.
        Vector messages = getMessages(conv);
        if (messages == null) {
            return null;
        }

        ScreenBase base = null;
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage msg = (ChatMessage) messages.elementAt(i);
            if (msg instanceof ScreenBase) {
                ScreenBase msgBase = (ScreenBase) msg;
                if (base == null) {
                    base = msgBase;
                } else if (msg.getTime() < base.getTime()) {
                    base = msgBase;
                }
            }
        }

        return base;
    }

    /**
     * Loads the newest stored message of a listed conversation into memory.
     */
    public static ChatMessage loadCachedMessage(ChatRoom2 conv) {
        if (!conv.isListed()) {
            return null;
        }

        PersistentCache store = openStore(conv.getFullId());
        // findNewestKey chooses the record and getBytes2 reads it; an empty read or a failed
        // deserialisation returns null and leaves messageCache alone.
        String latestKey = store.findNewestKey();
        byte[] data = store.getBytes2(latestKey);
        if (data == null) {
            return null;
        }

        ChatMessage msg = ChatMessage.deserialize(data, conv);
        if (msg == null) {
            return null;
        }

        Vector rms = new Vector(maxCached);
        rms.addElement(msg);
        messageCache.put(conv.getFullId(), rms);
        return msg;
    }

    /**
     * Returns the cached Vector, loading the store into it when none exists or it holds at most
     * one message; loadSorted adds into that same Vector and skips ids already there. For a
     * conversation that is not listed nothing is added, so the load is tried again on each call
     * while fewer than two messages are held.
     */
    public static Vector getMessages(ChatRoom2 conv) {
        Vector v = (Vector) messageCache.get(conv.getFullId());
        if (v == null || v.isEmpty() || v.size() == 1) {
            // RMS may have more messages (we may have read a single message using loadCachedMessage)
            if (v == null) {
                v = new Vector(maxCached);
            }
            loadSorted(v, conv);
            messageCache.put(conv.getFullId(), v);
        }

        return v;
    }

    /**
     * Does nothing for empty text or when checkReady is false. createTextMessage sits outside any
     * try, so a failure there reaches the caller; each later step ignores its own failure.
     */
    public static void sendNotice(ChatRoom2 conversation, String text) {
        if (StringUtil.isEmpty(text)) {
            return;
        }

        if (!ServerConnection.getInstance().checkReady()) {
            return;
        }

        ConfirmableBuddy msg = ChatMessage.createTextMessage(conversation, text);
        try {
            addMessage(conversation, msg, conversation.isListed());
        } catch (Throwable ex) {
            // Ignore
        }
        try {
            conversation.setLastMessage(msg);
        } catch (Throwable ex) {
            // Ignore
        }
        try {
            msg.notifyChanged();
        } catch (Throwable ex) {
            // Ignore
        }
    }

    /**
     * Same steps as sendNotice for a message built by createAudioMessage from the bytes and the
     * caller's messageId; null data returns at once.
     */
    public static void sendBinary(ChatRoom2 conversation, byte[] data, int messageId) {
        if (data == null) {
            return;
        }

        if (!ServerConnection.getInstance().checkReady()) {
            return;
        }

        BinaryMessage msg = ChatMessage.createAudioMessage(conversation, data, messageId);
        try {
            addMessage(conversation, msg, conversation.isListed());
        } catch (Throwable ex) {
            // Ignore
        }
        try {
            conversation.setLastMessage(msg);
        } catch (Throwable ex) {
            // Ignore
        }
        try {
            msg.notifyChanged();
        } catch (Throwable ex) {
            // Ignore
        }
    }

    /**
     * Finds an existing message of the given type and startTime. Returns null
     * if none is found.
     */
    public static ScreenBase findMessage(int chatType, String fromNickname, int type, long base) {
        ChatRoom2 conv = findChat(chatType, fromNickname);
        if (conv == null) {
            return null;
        }
        return findMessageByType(conv, type, base);
    }

    /**
     * Scans the cached messages in order and returns the first ScreenBase whose category equals
     * type and whose getStartTime equals base; other kinds of message are skipped.
     */
    public static ScreenBase findMessageByType(ChatRoom2 conv, int type, long base) {
        Vector messages = getMessages(conv);
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage msg = (ChatMessage) messages.elementAt(i);
            if (msg instanceof ScreenBase) {
                ScreenBase localBase = (ScreenBase) msg;
                if (localBase.getCategory() == type
                        && localBase.getStartTime() == base) {
                    return localBase;
                }
            }
        }

        return null;
    }

    public static void removeChat(int chatType, String chatName) {
        ChatRoom2 conv = findChat(chatType, chatName);
        if (conv == null) {
            return; // Cannot find conversation, give up
        }

        removeChatCache(conv);
    }

    public static void removeChatCache(ChatRoom2 conversation) {
        messageCache.remove(conversation.getFullId());
        // The in-memory Vector is dropped for every conversation, but the store is destroyed only
        // for a listed one, the only kind storeMessage writes to.
        if (!conversation.isListed()) {
            return;
        }
        openStore(conversation.getFullId()).destroy();
    }

    public static void clearAll() {
        messageCache.clear();
        PersistentCache.deleteStoresWithPrefix("mm_");
        PersistentCache.deleteStore("msgmodel");
    }

    // -------------------------------------------------------------------------
    // Offline messages

    /**
     * Sets messages in state 1, 8 or 9 to state 2.
     *
     * @param restrictMedia 0 for all such messages, 1 for text-only messages only.
     */
    public static void setPendingStates(int restrictMedia) {
        // Only conversations already in messageCache are visited; each goes through getMessages,
        // so a cached Vector of one message or fewer is refilled from the store before the scan.
        Enumeration keys = messageCache.keys();
        while (keys.hasMoreElements()) {
            String fullId = (String) keys.nextElement();
            ChatRoom2 conv = ContactEntry.getContact(fullId);
            if (conv == null) {
                continue;
            }

            Vector messages = getMessages(conv);
            for (int i = 0; i < messages.size(); i++) {
                ChatMessage msg = (ChatMessage) messages.elementAt(i);
                if (!(msg instanceof ConfirmableBuddy)) {
                    continue;
                }

                ConfirmableBuddy buddy = (ConfirmableBuddy) msg;
                if (buddy.getState() == 1
                        || buddy.getState() == 8
                        || buddy.getState() == 9) {
                    // restrictMedia values other than 0 and 1 change nothing; e.g. with 1, a
                    // text-only message in state 8 goes to 2, while a media message in state 8
                    // stays in 8.
                    if (restrictMedia == 0) {
                        buddy.setState(2);
                    } else if (restrictMedia == 1) {
                        if (buddy.isTextOnly()) {
                            buddy.setState(2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resumes incomplete cached messages and notifies about each of them.
     */
    public static void flushPending() {
        Enumeration keys = messageCache.keys();
        while (keys.hasMoreElements()) {
            String fullId = (String) keys.nextElement();
            // Unlike setPendingStates, this takes each Vector straight from messageCache, so
            // nothing is reloaded from the store.
            Vector messages = (Vector) messageCache.get(fullId);
            if (messages == null) {
                continue;
            }

            for (int i = 0; i < messages.size(); i++) {
                ChatMessage msg = (ChatMessage) messages.elementAt(i);
                if (!(msg instanceof ConfirmableBuddy)) {
                    continue;
                }

                ConfirmableBuddy buddy = (ConfirmableBuddy) msg;
                if (!buddy.isComplete()) {
                    buddy.resumeDownload();
                }

                buddy.onStateChanged();
            }
        }
    }

    /**
     * Runs once the server has granted a new id range: each cached outgoing message that failed
     * for want of an id takes one, and a text message is sent again.
     */
    public static void refreshUnread() {
        Enumeration keys = messageCache.keys();
        while (keys.hasMoreElements()) {
            // A Hashtable holds no null values, so each key read here maps to a Vector.
            Vector messages = (Vector) messageCache.get(keys.nextElement());
            for (int i = 0; i < messages.size(); i++) {
                ChatMessage msg = (ChatMessage) messages.elementAt(i);
                if (!(msg instanceof ConfirmableBuddy)) {
                    continue;
                }

                ConfirmableBuddy buddy = (ConfirmableBuddy) msg;
                // Only unscheduled messages in state 2 qualify, such as those setPendingStates
                // moved there; a scheduled one, or one in any other state, is left alone.
                if (buddy.getState() != 2 || buddy.isScheduled()) {
                    continue;
                }
                // Text-only messages are marked failed and put back in state 1; the others only
                // get markSendTime.
                if (buddy.isTextOnly()) {
                    buddy.markFailed();
                    buddy.setState(1);
                } else {
                    buddy.markSendTime();
                }
            }
        }
    }

    /**
     * Collects the start times of cached messages below state 6 and passes
     * them to sendMdr.
     */
    public static void collectUndelivered() {
        Enumeration keys = messageCache.keys();
        Vector mdrIds = new Vector();
        while (keys.hasMoreElements()) {
            String fullId = (String) keys.nextElement();
            Vector messages = (Vector) messageCache.get(fullId);
            if (messages == null) {
                continue;
            }

            for (int i = 0; i < messages.size(); i++) {
                ChatMessage msg = (ChatMessage) messages.elementAt(i);
                if (!(msg instanceof ConfirmableBuddy)) {
                    continue;
                }

                ConfirmableBuddy buddy = (ConfirmableBuddy) msg;
                // Any state below 6 counts here; each such message adds its start time as a Long
                // to one list covering all cached conversations, and sendMdr is called only if
                // that list is not empty.
                if (buddy.getState() < 6) {
                    mdrIds.addElement(new Long(buddy.getStartTime()));
                }
            }
        }

        if (mdrIds.isEmpty()) {
            return;
        }
        ServerConnection.getInstance().sendMdr(mdrIds);
    }

    // -------------------------------------------------------------------------
    // Persistence

    private static Vector loadSorted(Vector dest, ChatRoom2 conv) {
        // For a conversation that is not listed, a fresh empty Vector is returned and dest stays
        // untouched; getMessages ignores the return value and keeps dest.
        if (!conv.isListed()) {
            return new Vector();
        }

        PersistentCache store = openStore(conv.getFullId());
        byte[][] messages = store.getAllRecords();
        // Records are deserialised against conv and any that give null are skipped; the rest go
        // through insertSorted, so the store's record order does not matter.
        for (int i = 0; i < messages.length; i++) {
            ChatMessage msg = ChatMessage.deserialize(messages[i], conv);
            if (msg != null) {
                insertSorted(dest, msg);
            }
        }
        return dest;
    }

    /**
     * Keeps v ascending by getId with no repeated id; e.g. inserting id 7 into ids 3, 5, 9 puts it
     * at index 2 before 9, and inserting 5 leaves v unchanged.
     */
    private static void insertSorted(Vector v, ChatMessage msg) {
        for (int i = 0; i < v.size(); i++) {
            ChatMessage o = (ChatMessage) v.elementAt(i);
            if (msg.getId() == o.getId()) {
                // Already present
                return;
            }
            if (msg.getId() < o.getId()) {
                v.insertElementAt(msg, i);
                return;
            }
        }

        // Larger than all
        v.addElement(msg);
    }

    /**
     * When the Vector already holds exactly maxCached messages, its first element is removed,
     * deleted from the store when store is true, and told removeFirstItem. So with maxCached 30,
     * adding a 31st still leaves 30. The new message is appended at the end, not placed through
     * insertSorted.
     */
    public static void addMessage(ChatRoom2 conv, ChatMessage msg, boolean store) {
        Vector rms = getMessages(conv);
        if (rms.size() == maxCached) {
            ChatMessage oldest = (ChatMessage) rms.elementAt(0);
            rms.removeElementAt(0);
            if (store) {
                openStore(conv.getFullId()).delete(String.valueOf(oldest.getId()));
            }
            oldest.removeFirstItem();
        }
        rms.addElement(msg);
        if (store) {
            // storeMessage checks isListed again, so store true on a conversation that is not
            // listed writes nothing.
            storeMessage(conv, msg);
        }
    }

    public static void addBase(ChatRoom2 conv, ScreenBase base) {
        // Writes to the store only and leaves the in-memory Vector unchanged; the cast needs the
        // ScreenBase to be a ChatMessage too.
        storeMessage(conv, (ChatMessage) base);
    }

    private static void storeMessage(ChatRoom2 conv, ChatMessage msg) {
        if (!conv.isListed()) {
            return;
        }

        PersistentCache store = openStore(conv.getFullId());
        // The key is the message id as a decimal string, the same key addMessage deletes when it
        // drops a message.
        store.setBytes(String.valueOf(msg.getId()), msg.serialize());
    }

    /**
     * Makes sure all cached messages point to conv.
     */
    public static void refreshMessages(ChatRoom2 conv) {
        Vector messages = (Vector) messageCache.get(conv.getFullId());
        // Only a Vector already in memory is updated; nothing is loaded from the store for this.
        if (messages == null) {
            return;
        }

        for (int i = 0; i < messages.size(); i++) {
            ChatMessage msg = (ChatMessage) messages.elementAt(i);
            msg.setConversation(conv);
        }
    }

}
