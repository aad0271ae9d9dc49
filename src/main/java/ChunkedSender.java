/*
 * Splits a byte payload into character chunks and sends each chunk to the server on its own
 * thread, tracking progress as the server acknowledges chunks. Each static entry point picks a
 * mode (0 text, 1 photo, 2 named file, 3 progress upload, 4 raw upload with image parameters) and
 * a unique id. Modes 0 to 2 start sending at once. Modes 3 and 4 are first registered in a shared
 * table and announced; they only start sending when startPending is called with their id, and they
 * are removed from the table by finish or cancel. Acknowledgements arrive through accept, which
 * advances a progress display and runs the completion step after the last chunk.
 */
import java.util.Hashtable;

public class ChunkedSender implements ValueCallback, Runnable {

    /**
     * Maximum number of characters per chunk, read once from the platform when the class loads;
     * every slicing and counting loop uses it.
     */
    private static final int chunkSize=AppServices.getPlatform().getKeyboardType();
    /**
     * Senders in modes 3 and 4 waiting for startPending, finish or cancel, keyed by their Integer
     * id; shared by all threads.
     */
    private static final Hashtable pending=new Hashtable();
    /**
     * Next id to hand out; starts at 0 and only grows.
     */
    private static int idCounter;

    /**
     * Chosen by the static entry point and fixed afterwards; it selects the branch in run, cancel,
     * finish, updateProgress and complete.
     */
    private int mode;
    private int id;
    private byte[] data;
    private int chunkCount;
    /**
     * Incremented once per acknowledged chunk in accept; compared with chunkCount to detect the
     * end.
     */
    private int sentChunks;
    private String name;
    /**
     * Character form of data, filled by encode; all slicing reads from here.
     */
    private char[] chars;
    /**
     * Holds a ChatContact in modes 1 and 2 until run replaces it with the ShareItem, a
     * BinaryMessage-cast object in mode 3, and the int parameter array in mode 4.
     */
    private Object target;

    /**
     * Sends in mode 0 on a new thread at once; nothing is kept in the pending table, so finish and
     * cancel ignore this id.
     */
    public static void sendText(byte[] text) {
        int id=nextId();
        (new ChunkedSender(0, id, text, null, null)).start();
    }

    public static void sendFile(byte[] file, ChatContact contact) {
        int id=nextId();
        (new ChunkedSender(1, id, file, contact, null)).start();
    }

    public static void sendNamedFile(byte[] file, ChatContact contact, String fileName) {
        int id=nextId();
        (new ChunkedSender(2, id, file, contact, fileName)).start();
    }

    /**
     * The id is put in the table before the announcement, so a reply that arrives immediately can
     * still find it with startPending.
     */
    public static void sendWithProgress(byte[] file, Screen targetScreen) {
        int id=nextId();
        int len=file.length;
        ChunkedSender cs=new ChunkedSender(3, id, file, targetScreen, null);

        pending.put(new Integer(id), cs);
        // Encoding here, rather than in run, gives countChunks its characters before the
        // announcement; run then skips encode for this mode.
        cs.encode();

        // Announces the id, the chunk count and the original byte length, which was taken before
        // encode cleared data.
        ServerConnection.getInstance().sendFub(id, cs.countChunks(), len, "", 1);
    }

    public static void sendRaw(byte[] data, int ps, int zl, int pw, int ph, int fmt) {
        int id=nextId();
        int len=data.length;
        // Order matters: finish passes these five values to sendPaiu by index.
        int[] params={ps, zl, pw, ph, fmt};
        ChunkedSender cs=new ChunkedSender(4, id, data, params, null);

        pending.put(new Integer(id), cs);
        cs.encode();

        ServerConnection.getInstance().sendFub(id, cs.countChunks(), len, "", 200);
    }

    private static ChunkedSender find(int id) {
        return (ChunkedSender) pending.get(new Integer(id));
    }

    /**
     * Starts sending a registered mode 3 or 4 sender; an unknown or already removed id is ignored.
     * The entry stays in the table until finish or cancel.
     */
    public static void startPending(int id) {
        ChunkedSender cs=find(id);

        if(cs==null) return;

        cs.start();
    }

    /**
     * Removes the sender. Only mode 3 does more, calling queue on its target; a mode 4 sender is
     * just dropped.
     */
    public static void cancel(int id) {
        ChunkedSender cs=find(id);

        if(cs==null) return;

        pending.remove(new Integer(id));

        switch(cs.mode) {
            case 3:
                BinaryMessage bm=(BinaryMessage)cs.target;
                bm.queue();
                break;
        }
    }

    /**
     * Called after the transfer is done. It removes the sender and hands the user and target
     * strings on: to setMedia in mode 3, or with the stored parameters to sendPaiu in mode 4.
     */
    public static void finish(int id, String user, String target) {
        ChunkedSender cs=find(id);

        if(cs==null) return;

        pending.remove(new Integer(id));

        switch(cs.mode) {
            case 3:
                BinaryMessage bm=(BinaryMessage)cs.target;
                bm.setMedia(user, target);
                break;

            case 4:
                int[] params=(int[])cs.target;
                ServerConnection.getInstance().sendPaiu("", user, target, params[0], params[1], params[2], params[3], params[4]);
                break;
        }
    }

    /**
     * Synchronized so that concurrent senders never get the same id.
     */
    private static synchronized int nextId() {
        return idCounter++;
    }

    private ChunkedSender(int mode, int id, byte[] data, Object target, String name) {
        this.mode=mode;
        this.id=id;
        this.data=data;
        this.target=target;
        this.name=name;
    }

    /**
     * Runs on the thread made by start. Every branch sends chunk i of chunkCount from chars and
     * passes this as the callback, so accept receives the acknowledgements.
     */
    public void run() {
        int cc=0;
        StringBuffer dbuffer=new StringBuffer(chunkSize);
        chunkCount=0;

        try {

        switch (mode) {
            case 0:
                encode();
                // chunkCount is set before any chunk is sent, so accept can compare against it.
                chunkCount=countChunks();
                ProgressScreen.getInstance().setMax(chunkCount);

                for (int i=0; i< chunkCount; i++) {
                    // Slice i covers [i*chunkSize, i*chunkSize+chunkSize) clipped to the array;
                    // with chunkSize 4 and 10 chars, slice 2 is 8 to 12 clipped to 10, leaving 2
                    // chars.
                    int ps=i*chunkSize;
                    int pe=ps +chunkSize;

                    if (pe >= chars.length) pe=chars.length;

                    for (int j=ps; j<pe; j++) {
                        dbuffer.append(chars[j]);
                    }

                    ServerConnection.getInstance().sendIs(id, chunkCount, i, dbuffer.toString(), this);
                    // A fresh buffer for each chunk keeps chunks from carrying over earlier text.
                    dbuffer=new StringBuffer(chunkSize);
                }

                // Sent after the loop queues every chunk, not after they are acknowledged.
                ServerConnection.getInstance().sendPiu(id);
                break;

            case 1:
            case 2:
                // Kept because encode sets data to null, and the photo share item needs the raw
                // bytes.
                byte[] rawData=data;
                encode();
                chunkCount=countChunks();
                int x=0;
                int cn=0;

                // Mode 1 never has a name, so it always uses the short form. Mode 2 uses the long
                // form unless its file name was null.
                if(name==null) {
                    ServerConnection.getInstance().sendSusfShort(id, chunkCount, ((ChatContact)target).getUsername());
                }
                else {
                    ServerConnection.getInstance().sendSusf(id, chunkCount, ((ChatContact)target).getUsername(), name);
                }

                // 'I' marks a photo transfer, 'F' a named file
                int type=(mode==1 ? 'I' : 'F');

                ShareItem si=null;
                if(type=='I') {
                    si=ShareItem.createPhoto((ChatContact)target, rawData, chunkCount);
                }
                else {
                    si=ShareItem.create((char)type, (ChatContact)target, String.valueOf(chunkCount));
                }
                // Later calls to updateProgress and complete cast target to ShareItem, so this
                // replacement must happen before any chunk goes out.
                target=si;

                si.setState(2);
                si.getMenu().setMaxValue(chunkCount);

                EventDispatcher.enqueue(AppEvent.shareEvent(si));

                // Builds the same slices as countChunks: a full buffer is sent and numbered cn,
                // then restarted, so numbering runs from 0 to chunkCount-1.
                for (int i=0; i<chars.length; i++) {
                    x++;
                    dbuffer.append(chars[i]);

                    if (x >= chunkSize) {
                        ServerConnection.getInstance().sendFlp(id, cn, dbuffer.toString(), this);

                        dbuffer=new StringBuffer(chunkSize);
                        x=0;
                        cn++;
                    }
                }

                // Sends the last, shorter chunk. When the length is an exact multiple of
                // chunkSize, the buffer is empty here and nothing more is sent.
                if(dbuffer.length() > 0) {
                    ServerConnection.getInstance().sendFlp(id, cn, dbuffer.toString(), this);
                }

                break;

            case 3:
            case 4:
                // encode already ran in sendWithProgress or sendRaw, so chars is set. Counting
                // again gives the same value that was announced.
                chunkCount=countChunks();
                ProgressScreen ps=null;

                // Only mode 4 drives the shared progress screen; mode 3 reports on its own target
                // through updateProgress.
                if(mode==4) {
                    ps=ProgressScreen.getInstance();

                    ps.setMax(chunkCount);
                }

                for (int i=0; i< chunkCount; i++) {
                    int cs=i*chunkSize;
                    int ce=cs + chunkSize;

                    if (ce >= chars.length) ce=chars.length;

                    for (int j=cs; j<ce; j++) {
                        dbuffer.append(chars[j]);
                    }

                    ServerConnection.getInstance().sendFup(id, i, dbuffer.toString(), this);
                    dbuffer=new StringBuffer(chunkSize);
                }

                ServerConnection.getInstance().sendFue(id);

                break;
        }

    } catch(Throwable t) {
        // Any failure, including running out of memory, ends this thread's sending. The user is
        // returned to the main menu and shown an error dialog.
        AppServices.getScreen().showScreen(Ads.menu);
        ListScreen2.showMessage("Error", "Your phone is running low on resources. If you experience a problem, please quit and restart ChatApp.");
    }
    }

    /**
     * Clearing data after conversion means the bytes are no longer reachable from this object, and
     * encode cannot be repeated.
     */
    private void encode() {
        chars=StringUtil.toChars(data);
        data=null;
    }

    /**
     * Rounds the length up to whole chunks. With chunkSize 4 and 10 chars, x reaches 4 at i=3 and
     * i=7 (cn=2), and the remaining x=2 adds one, giving 3. An empty array gives 0.
     */
    private int countChunks() {
        int cn=0;
        int x=0;
        for (int i=0; i<chars.length; i++) {
            x++;

            if (x >= chunkSize) {
                x=0;
                cn++;
            }
        }

        if (x > 0) cn++;

        return cn;
    }

    /**
     * Each call starts a new thread, so calling startPending twice for one id sends the chunks
     * twice.
     */
    private void start() {
        Thread t=new Thread(this);
        t.start();
    }

    /**
     * Only event 2 counts as an acknowledged chunk; other events are ignored. completion fires
     * once, when sentChunks equals chunkCount exactly.
     */
    public void accept(Object source, int event, Object data) {
        if (event != 2) return;

        sentChunks++;
        updateProgress();

        if(sentChunks == chunkCount) {
            complete();
        }
    }

    private void updateProgress() {
        switch(mode) {
            case 0:
            case 4:
                ProgressScreen.getInstance().increment();
                break;

            case 1:
            case 2:
                ((ShareItem)target).setProgress(sentChunks);
                break;

            // The maximum is set again on each acknowledgement because mode 3 never set it before
            // sending.
            case 3:
                ((BinaryMessage)target).getProgressBar().setMaxValue(chunkCount);
                ((BinaryMessage)target).getProgressBar().setValue(sentChunks);
                break;
        }
    }

    /**
     * Mode 3 needs no step here; its completion goes through finish.
     */
    private void complete() {
        switch(mode) {
            case 0:
            case 4:
                ProgressScreen.getInstance().stop();
                break;

            case 1:
            case 2:
                ((ShareItem)target).markSent();
                break;

            case 3:
                break;
        }
    }
}
