/*
 * Models a chat entry whose numeric type decides which subclass holds it, which fields it carries
 * and how it is stored. Static factories build each kind, give it a fresh id from
 * MessageCache.nextNlId() and attach its ChatRoom2. serialize writes an int id, an int type and
 * then a layout chosen by type. deserialize reads that same layout back into a new object of the
 * matching subclass and attaches the conversation passed in. getCategory folds the type codes into
 * three groups. Type and subclass must stay in step, because serialize casts this according to
 * type.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatMessage {
    /**
     * Local factories set this from System.currentTimeMillis(); the other factories take it from
     * their caller.
     */
    protected long time;
    protected String text;
    /**
     * Type codes used here: 1 local text, 2 remote text, 3 profile photo, 4 relationship, 5
     * status, 6 display name, 7 album photo, 13 system, 14 audio and 15 call.
     */
    protected int type;
    protected int senderId;
    protected ChatRoom2 conversation;
    /**
     * Stays -1 until a factory or deserialize assigns an id.
     */
    protected int messageId = -1;

    /**
     * Protected, so instances come from the factories, from deserialize or from subclasses.
     */
    protected ChatMessage() {
    }

    public void setConversation(ChatRoom2 conversation2) {
        this.conversation = conversation2;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Types 1 and 14 give 2; types 2 to 7, 12 and 15 give 1; 13 and any unlisted code give 0. For
     * example, an audio message (type 14) is category 2 and a status notice (type 5) is category
     * 1.
     */
    public final int getCategory() {
        switch (this.type) {
            case 1:
            case 14:
                return 2;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 15:
                return 1;
            case 13:
                return 0;
            default:
                return 0;
        }
    }

    public String getText() {
        return this.text;
    }

    public int getSenderId() {
        return this.senderId;
    }

    public ChatRoom2 getConversation() {
        return this.conversation;
    }

    /**
     * Builds an outgoing text as a ConfirmableBuddy with state 1. The sender id comes from
     * DeviceInfo.getTextColor(), and the time is now. markSendTime runs only after time is set.
     */
    public static ConfirmableBuddy createTextMessage(ChatRoom2 conversation2, String text2) {
        ConfirmableBuddy message = new ConfirmableBuddy();
        message.messageId = MessageCache.nextNlId();
        message.state = 1;
        message.type = 1;
        message.conversation = conversation2;
        message.text = text2;
        message.senderId = DeviceInfo.getTextColor();
        message.time = System.currentTimeMillis();
        message.markSendTime();
        return message;
    }

    /**
     * Builds an incoming text as a MediaItemBase. The sender, the time and the start time all come
     * from the caller instead of the device.
     */
    public static MediaItemBase createRemoteTextMessage(ChatRoom2 conversation2, String text2, int senderId2, long time2, long startTime) {
        MediaItemBase message = new MediaItemBase();
        message.messageId = MessageCache.nextNlId();
        message.state = 1;
        message.type = 2;
        message.conversation = conversation2;
        message.text = text2;
        message.senderId = senderId2;
        message.time = time2;
        message.startTime = startTime;
        return message;
    }

    /**
     * Notices of types 3 to 7 use TextInputItem and leave senderId at its default of 0.
     */
    public static TextInputItem createNewProfilePhotoMessage(ChatRoom2 chat, long time2) {
        TextInputItem message = new TextInputItem();
        message.messageId = MessageCache.nextNlId();
        message.type = 3;
        message.conversation = chat;
        message.time = time2;
        // serialize does not write the text for type 3. deserialize restores the same literal, so
        // the two strings must change together.
        message.text = "New Profile Photo";
        return message;
    }

    public static TextInputItem createAlbumPhotoMessage(ChatRoom2 chatRoom, long time2) {
        TextInputItem message = new TextInputItem();
        message.messageId = MessageCache.nextNlId();
        message.type = 7;
        message.conversation = chatRoom;
        message.time = time2;
        // Like type 3, this label is not stored and is rebuilt from the same literal on restore.
        message.text = "New Album Photo";
        return message;
    }

    public static TextInputItem createStatusMessage(ChatRoom2 conversation2, String statusText, long time2) {
        TextInputItem message = new TextInputItem();
        message.messageId = MessageCache.nextNlId();
        message.type = 5;
        message.conversation = conversation2;
        message.time = time2;
        message.text = statusText;
        return message;
    }

    public static TextInputItem createDisplayNameMessage(ChatRoom2 conversation2, String displayName, long time2) {
        TextInputItem message = new TextInputItem();
        message.messageId = MessageCache.nextNlId();
        message.type = 6;
        message.conversation = conversation2;
        message.time = time2;
        message.text = displayName;
        return message;
    }

    public static TextInputItem createRelationshipMessage(ChatRoom2 conversation2, String text2, long time2) {
        TextInputItem message = new TextInputItem();
        message.messageId = MessageCache.nextNlId();
        message.type = 4;
        message.conversation = conversation2;
        message.time = time2;
        message.text = text2;
        return message;
    }

    /**
     * A plain ChatMessage. serialize writes only id and type for code 13, and deserialize returns
     * null for it, so system messages are never restored.
     */
    public static ChatMessage createSystemMessage(ChatRoom2 conversation2, String text2, long time2) {
        ChatMessage message = new ChatMessage();
        message.messageId = MessageCache.nextNlId();
        message.type = 13;
        message.conversation = conversation2;
        message.time = time2;
        message.text = text2;
        return message;
    }

    /**
     * data must not be null, because data.length is read. The duration is kept in voiceNoteId, and
     * state starts at 8 rather than 1. serialize stores only dataLength, not the bytes themselves.
     */
    public static BinaryMessage createAudioMessage(ChatRoom2 conversation2, byte[] data, int duration) {
        BinaryMessage message = new BinaryMessage();
        message.messageId = MessageCache.nextNlId();
        message.state = 8;
        message.type = 14;
        message.conversation = conversation2;
        message.senderId = DeviceInfo.getTextColor();
        message.time = System.currentTimeMillis();
        message.markSendTime();
        message.data = data;
        message.dataLength = data.length;
        message.voiceNoteId = duration;
        return message;
    }

    /**
     * The from id is stored in startTime and the to id in time. token1, token2 and status go into
     * recordId, fileName and dataSize.
     */
    public static VoiceNote createCallMessage(ChatRoom2 conversation2, long fromUserId, long toUserId, String token1, String token2, int status, int duration) {
        VoiceNote message = new VoiceNote();
        message.messageId = MessageCache.nextNlId();
        message.state = 1;
        message.type = 15;
        message.conversation = conversation2;
        message.time = toUserId;
        message.startTime = fromUserId;
        message.recordId = token1;
        message.fileName = token2;
        message.dataSize = status;
        message.duration = duration;
        return message;
    }

    // Writes id and type, then the fields used by that message type
    public final byte[] serialize() {
        // Any type without a case writes only the 8-byte header; a type-3 record, for example, is
        // 4 + 4 + 8 = 16 bytes. An IOException, such as writeUTF meeting a string whose encoding
        // exceeds 65535 bytes, leaves out null. Every text field written must be non-null, since
        // writeUTF(null) throws a NullPointerException that is not caught here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] out = null;
        try {
            dos.writeInt(this.messageId);
            dos.writeInt(this.type);
            switch (this.type) {
                case 1:
                    // The cast needs the matching subclass. A type-1 message of any other class
                    // throws ClassCastException.
                    ConfirmableBuddy message = (ConfirmableBuddy) this;
                    dos.writeInt(message.state);
                    dos.writeLong(message.startTime);
                    dos.writeLong(this.time);
                    dos.writeUTF(this.text);
                    dos.writeInt(this.senderId);
                    dos.writeLong(message.extraValue);
                    break;
                case 2:
                    MediaItemBase message2 = (MediaItemBase) this;
                    dos.writeInt(message2.state);
                    dos.writeLong(message2.startTime);
                    dos.writeLong(this.time);
                    dos.writeUTF(this.text);
                    dos.writeInt(this.senderId);
                    break;
                case 3:
                    dos.writeLong(this.time);
                    break;
                case 4:
                    dos.writeLong(this.time);
                    dos.writeUTF(this.text);
                    break;
                case 5:
                    dos.writeLong(this.time);
                    dos.writeUTF(this.text);
                    break;
                case 6:
                    dos.writeLong(this.time);
                    dos.writeUTF(this.text);
                    break;
                case 7:
                    dos.writeLong(this.time);
                    break;
                case 14:
                    BinaryMessage message3 = (BinaryMessage) this;
                    dos.writeInt(message3.state);
                    dos.writeLong(message3.startTime);
                    dos.writeLong(this.time);
                    dos.writeInt(this.senderId);
                    dos.writeLong(message3.extraValue);
                    dos.writeUTF(message3.mediaKey);
                    dos.writeUTF(message3.mediaUrl);
                    dos.writeInt(message3.dataLength);
                    dos.writeInt(message3.voiceNoteId);
                    break;
                case 15:
                    VoiceNote message4 = (VoiceNote) this;
                    dos.writeInt(message4.state);
                    dos.writeLong(message4.startTime);
                    dos.writeLong(this.time);
                    dos.writeInt(this.senderId);
                    // message4.time is the same field as this.time, so the record holds the time
                    // twice. deserialize reads both longs into time to keep the layout aligned.
                    dos.writeLong(message4.time);
                    dos.writeUTF(message4.recordId);
                    dos.writeUTF(message4.fileName);
                    dos.writeInt(message4.dataSize);
                    dos.writeInt(message4.duration);
                    break;
            }
            // Runs only if every write succeeded.
            out = baos.toByteArray();
        } catch (IOException e) {
        }
        return out;
    }

    /**
     * Reads fields in exactly the order serialize writes them. It returns null for an unknown
     * type, for type 13, or when the input runs out early, because readInt, readLong and readUTF
     * then throw EOFException. data must not be null.
     */
    public static final ChatMessage deserialize(byte[] data, ChatRoom2 conversation2) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        ChatMessage out = null;
        try {
            int messageId2 = dis.readInt();
            int type2 = dis.readInt();
            switch (type2) {
                case 1:
                    ConfirmableBuddy message = new ConfirmableBuddy();
                    out = message;
                    message.messageId = messageId2;
                    message.type = type2;
                    message.state = dis.readInt();
                    message.startTime = dis.readLong();
                    message.time = dis.readLong();
                    message.text = dis.readUTF();
                    message.senderId = dis.readInt();
                    message.extraValue = dis.readLong();
                    message.conversation = conversation2;
                    break;
                case 2:
                    MediaItemBase message2 = new MediaItemBase();
                    out = message2;
                    message2.messageId = messageId2;
                    message2.type = type2;
                    message2.state = dis.readInt();
                    message2.startTime = dis.readLong();
                    message2.time = dis.readLong();
                    message2.text = dis.readUTF();
                    message2.senderId = dis.readInt();
                    message2.conversation = conversation2;
                    break;
                case 3:
                    TextInputItem message3 = new TextInputItem();
                    out = message3;
                    message3.messageId = messageId2;
                    message3.type = type2;
                    message3.time = dis.readLong();
                    message3.text = "New Profile Photo";
                    // Restored notices get senderId 9, since no sender is stored for types 3 to 7.
                    message3.senderId = 9;
                    message3.conversation = conversation2;
                    break;
                case 4:
                    TextInputItem message4 = new TextInputItem();
                    out = message4;
                    message4.messageId = messageId2;
                    message4.type = type2;
                    message4.time = dis.readLong();
                    message4.text = dis.readUTF();
                    message4.senderId = 9;
                    message4.conversation = conversation2;
                    break;
                case 5:
                    TextInputItem message5 = new TextInputItem();
                    out = message5;
                    message5.messageId = messageId2;
                    message5.type = type2;
                    message5.time = dis.readLong();
                    message5.text = dis.readUTF();
                    message5.senderId = 9;
                    message5.conversation = conversation2;
                    break;
                case 6:
                    TextInputItem message6 = new TextInputItem();
                    out = message6;
                    message6.messageId = messageId2;
                    message6.type = type2;
                    message6.time = dis.readLong();
                    message6.text = dis.readUTF();
                    message6.senderId = 9;
                    message6.conversation = conversation2;
                    break;
                case 7:
                    TextInputItem message7 = new TextInputItem();
                    out = message7;
                    message7.messageId = messageId2;
                    message7.type = type2;
                    message7.time = dis.readLong();
                    message7.text = "New Album Photo";
                    message7.senderId = 9;
                    message7.conversation = conversation2;
                    break;
                case 13:
                    out = null;
                    break;
                case 14:
                    BinaryMessage message8 = new BinaryMessage();
                    out = message8;
                    message8.messageId = messageId2;
                    message8.type = type2;
                    message8.conversation = conversation2;
                    message8.state = dis.readInt();
                    message8.startTime = dis.readLong();
                    message8.time = dis.readLong();
                    message8.senderId = dis.readInt();
                    message8.extraValue = dis.readLong();
                    message8.mediaKey = dis.readUTF();
                    message8.mediaUrl = dis.readUTF();
                    // Only the length comes back; the audio bytes are not part of the record.
                    message8.dataLength = dis.readInt();
                    message8.voiceNoteId = dis.readInt();
                    break;
                case 15:
                    VoiceNote message9 = new VoiceNote();
                    out = message9;
                    message9.messageId = messageId2;
                    message9.type = type2;
                    message9.conversation = conversation2;
                    message9.state = dis.readInt();
                    message9.startTime = dis.readLong();
                    message9.time = dis.readLong();
                    message9.senderId = dis.readInt();
                    // Overwrites the time read three steps earlier, matching the duplicate long
                    // written by serialize.
                    message9.time = dis.readLong();
                    message9.recordId = dis.readUTF();
                    message9.fileName = dis.readUTF();
                    message9.dataSize = dis.readInt();
                    message9.duration = dis.readInt();
                    break;
            }
        } catch (IOException e) {
            out = null;
        }
        return out;
    }

    public long getTime() {
        return this.time;
    }

    /**
     * Returns false when no conversation is attached, instead of failing.
     */
    public boolean isConversationActive() {
        if (this.conversation == null) {
            return false;
        }
        return this.conversation.isOpen();
    }

    public int getProgress() {
        return -1;
    }

    public int getId() {
        return this.messageId;
    }

    public void removeFirstItem() {
        // Requires a conversation with a screen, and removes the entry at index 0 of that screen.
        getConversation().getScreen().remove(0);
    }

    public String toString() {
        return super.toString();
    }
}
