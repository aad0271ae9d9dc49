/*
 * Holds one server-provided promotional entry and its read state. It converts the entry to and
 * from a fixed binary record for storage and builds its list row and detail dialog. update and
 * markRead write the entry back through FastlaneStore and repaint the row if one exists. Choosing
 * the dialog's button reports the action to the server and then opens a URL or joins a relay,
 * depending on actionType. A thumbnail load calls back into onLoaded, which repaints the row.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FastlaneEntry implements ItemListener, CommandTarget, ImageListener, MediaInfo{

    /**
     * The identity used as the storage key and by FastlaneStore lookups; update never changes it.
     */
    private final long entryId;
    private int        priority;
    private int    version;

    private long itemId;
    private String    title;
    private String    description;
    private int    level;
    private int    count;
    private int    actionType;
    private String    url;
    private String    label;
    /**
     * The version the user last viewed; the entry counts as unread while it is below version.
     */
    private int seenVersion=0;

    private ContactItem2 view;

    /**
     * Writes the fields in a fixed order that fromBytes must read back identically. Returns null
     * if writing fails, for example when writeUTF gets a null string or text longer than its
     * 65535-byte limit.
     */
    public static final byte[] toBytes(FastlaneEntry e) {
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        DataOutputStream dout=new DataOutputStream(bout);

        try {
            dout.writeLong(e.entryId);
            dout.writeInt(e.priority);
            dout.writeInt(e.version);
            dout.writeLong(e.itemId);
            dout.writeUTF(e.title);
            dout.writeUTF(e.description);
            dout.writeInt(e.level);
            dout.writeInt(e.count);
            dout.writeInt(e.actionType);
            dout.writeUTF(e.url);
            dout.writeUTF(e.label);
            dout.writeInt(e.seenVersion);

            return bout.toByteArray();
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Reads the layout written by toBytes. A truncated or malformed record makes a read throw, and
     * null is returned instead.
     */
    public static final FastlaneEntry fromBytes(byte[] bytes) {
        ByteArrayInputStream bin=new ByteArrayInputStream(bytes);
        DataInputStream din=new DataInputStream(bin);

        try {
            long entryId=din.readLong();
            int priority=din.readInt();
            int version=din.readInt();
            long itemId=din.readLong();
            String title=din.readUTF();
            String desc=din.readUTF();
            int level=din.readInt();
            int count=din.readInt();
            int actionType=din.readInt();
            String url=din.readUTF();
            String label=din.readUTF();
            int seenVer=din.readInt();

            return new FastlaneEntry(entryId, priority, version, itemId, title, desc, level, count, actionType, url, label, seenVer);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * New entries start with seenVersion 0, so any entry whose version is above 0 is unread at
     * first.
     */
    public FastlaneEntry(long entryId, int priority, int version, long itemId, String title,
                                         String description, int level, int count, int actionType, String url, String label) {
        this(entryId, priority, version, itemId, title, description, level, count, actionType, url, label, 0);
    }

    private FastlaneEntry(long entryId, int priority, int version, long itemId, String title,
                          String description, int level, int count, int actionType, String url, String label, int seenV) {
        this.entryId=entryId;
        this.priority=priority;
        this.version=version;
        this.itemId=itemId;
        this.title=title;
        this.description=description;
        this.level=level;
        this.count=count;
        this.actionType=actionType;
        this.url=url;
        this.label=label;
        this.seenVersion=seenV;
    }

    /**
     * Replaces all content except the id and seenVersion, then persists before repainting. A
     * higher version therefore makes an entry that was read unread again.
     */
    public void update(int priority, int version, long itemId, String title,
                                       String description, int level, int count, int actionType, String url, String label) {
        this.priority=priority;
        this.version=version;
        this.itemId=itemId;
        this.title=title;
        this.description=description;
        this.level=level;
        this.count=count;
        this.actionType=actionType;
        this.url=url;
        this.label=label;

        FastlaneStore.refresh(this);
        refreshView();
    }

    /**
     * Built lazily and reused. Its "View" menu label is the same string that handleCommand checks.
     */
    public ContactItem2 getView() {
        if (view==null) {
            view=new ContactItem2(this);
            view.addMenuLabel("View");
        }

        return view;
    }

    private void refreshView() {
        if (view!=null) view.repaint();
    }

    public long getId() {
        return entryId;
    }

    public int getPriority() {
        return priority;
    }

    public PixelImage getImage() {
        // Passes this entry as the listener, so onLoaded repaints the row once the thumbnail
        // arrives.
        return ThumbnailCache.getInstance().getThumb(itemId, this);
    }

    public long getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getLevel() {
        return level;
    }

    public int getCount() {
        return count;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    public boolean isUnread() {
        return (seenVersion < version);
    }

    public void markRead() {
        // Returns early when already read, so repeated views do not rewrite the record.
        if (seenVersion == version) return;

        seenVersion=version;
        FastlaneStore.refresh(this);
        refreshView();
    }

    /**
     * Marks the entry read before opening a dialog that shows the avatar, the description and a
     * button labelled with the entry's label, with this entry passed to the button.
     */
    public void handleCommand(String cmd) {
        if ("View".equals(cmd)) {
            markRead();

            ActionMenu m=new ActionMenu(null, null, -1, "Cancel");
            m.appendItem(new AvatarItem(this, (byte)2));
            m.appendItem(new TextItem3(getDescription()));
            m.appendItem(new TextButton(getLabel(), this));

            m.setFocusedItem(0);

            ListScreen2.showDialog(m);
        }
    }

    public void onSelect() {
        handleCommand("View");
    }

    public void onItemAction(ListItem item) {
        // The action is reported to the server for every actionType, including values that nothing
        // below handles.
        ServerConnection.getInstance().sendFleac(entryId);

        switch (actionType) {
            case 0:
                // Appends the current time as a query parameter. This assumes the URL has no query
                // string yet.
                String furl=getUrl()+"?tts="+System.currentTimeMillis();
                AppServices.getAppHost().platformRequest(furl);

                break;
            case 1:
                ServerConnection.getInstance().sendRelayJoin(getUrl(), null, false);
                break;
        }
    }

    public void onLoaded(long l, char c, PixelImage pixelImage) {
        refreshView();
    }

    public void onProgress(long l, short s, short s1) {
    }

    public void onDataHeader(String s, int i, int i1, int i2, int i3, int i4, int i5) {
    }

    public void onDataBlock(String s, int i) {
    }

    public void onDataLoaded(String s, PixelImage pixelImage) {
    }

    /**
     * The fixed values below answer the MediaInfo queries: caching is enabled and persistent,
     * there is no subtitle, and index and position are -1.
     */
    public boolean isCacheEnabled() {
        return true;
    }

    public boolean isCachePersistent() {
        return true;
    }

    public String getTitle2() {
        return getTitle();
    }

    public String getSubtitle() {
        return null;
    }

    public int getIndex() {
        return -1;
    }

    public int getX() {
        return -1;
    }

    public int getY() {
        return -1;
    }
}
