/*
 * Models a voice note message: sending it, downloading it in chunks and playing it through the
 * platform sound player. An outgoing note goes out through sendMessageV2 and drops to state 2 if
 * that returns false. Selecting a note in state 2 moves it to state 8, whose handler switches to 9
 * and streams the data through ChunkedSender. An incoming note with no data starts a download on
 * select: the object registers in MessageCache under mediaKey, onDownloaded sizes the buffer,
 * appendChunk fills it in order, and onDownloadComplete or onDownloadFailed unregisters it. Player
 * events come back through playerUpdate and drive the state icon and time text.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Extends the ConfirmableBuddy state machine with a different send call and the chunked upload
 * states 8 and 9.
 */
public class BinaryMessage extends ConfirmableBuddy implements Screen, PlayerListener {

   protected int voiceNoteId;
   protected String displayId;
   protected int playedMillis;
   protected String mediaKey = "";
   protected String mediaUrl = "";
   /**
    * An empty array means no audio is held; onSelect uses length zero to decide to start a
    * download.
    */
   protected byte[] data = new byte[0];
   /**
    * Byte size of the buffer that onDownloaded allocates; all appended chunks must fit inside it.
    */
   protected int dataLength;
   private int bytesReceived;
   private boolean downloading;
   /**
    * 0 while idle and 1 while playing; getStateIconId picks its icon from this.
    */
   private int playState = 0;
   private ProgressItem progressBar;


   public BinaryMessage() {
      super();
      this.text = "Voice note sent";
      this.progressBar = new ProgressItem(this);
   }

   public void onStateChanged() {
      switch(this.state) {
      case 1:
         // A false return marks the message failed (state 2), so onSelect can later resend it
         // through the upload path.
         if(!ServerConnection.getInstance().sendMessageV2(this)) {
            this.setState(2);
         }
         break;
      case 8:
         this.setState(9);
         // State 9 is set before the upload starts, and case 9 does nothing, so a further state
         // callback cannot start a second upload.
         ChunkedSender.sendWithProgress(this.data, this);
         break;
      case 9:
         break;
      default:
         super.onStateChanged();
      }

   }

   private void startDownload() {
      if(!this.downloading) {
         this.downloading = true;
         // Registers this model under mediaKey so the download callbacks can find it; the
         // downloading flag blocks a second request while one is running.
         MessageCache.putModel(this.mediaKey, this);
         ServerConnection.getInstance().sendVd((Screen)this);
      }

   }

   private void startPlayback() {
      this.playState = 1;
      // Any sound already playing is stopped before this note starts.
      AppServices.stopSound();
      AppServices.playSound(this.data, this);
      this.redrawViews();
   }

   public void onDownloaded(int chunkCount) {
      // Allocates dataLength bytes and sets the progress maximum to the chunk count, so chunk
      // index k shows as k+1 of chunkCount.
      this.data = new byte[this.dataLength];
      this.progressBar.setMaxValue(chunkCount);
   }

   public void appendChunk(int index, byte[] chunk) {
      // Chunks are copied back to back in arrival order; the index only moves the progress bar.
      // For example, chunks of 400 and 250 bytes land at offsets 0 and 400, leaving bytesReceived
      // at 650.
      System.arraycopy(chunk, 0, this.data, this.bytesReceived, chunk.length);
      this.bytesReceived += chunk.length;
      this.progressBar.setValue(index + 1);
   }

   public void onDownloadComplete() {
      this.downloading = false;
      MessageCache.removeModel(this.mediaKey);
      ServerConnection.getInstance().sendVder(this);
      // Plays straight away only when the conversation screen is showing; otherwise it just
      // repaints.
      if(this.getConversation().getScreen().isShown()) {
         this.startPlayback();
      } else {
         this.redrawViews();
      }

   }

   public void onDownloadFailed() {
      this.downloading = false;
      // With data cleared, the next select starts a fresh download.
      this.data = new byte[0];
      this.bytesReceived = 0;
      MessageCache.removeModel(this.mediaKey);
      this.redrawViews();
   }

   public void playerUpdate(Player player, String event, Object eventData) {
      // Any event other than error or the per-second tick ends playback and resets the counter.
      if(event == "error") {
         this.playState = 0;
         this.playedMillis = 0;
         ListScreen2.showMessage("Error", "Your phone was unable to play this voice note. Please make sure your phone is not in silent mode and try again.");
      } else if(event == "im.2go.play.sec") {
         // Each tick adds one second, which getTimeText subtracts from voiceNoteId to show the
         // time left.
         this.playedMillis += 1000;
         this.redrawViews();
      } else {
         this.playState = 0;
         this.playedMillis = 0;
         this.redrawViews();
      }

   }

   public void setMedia(String mediaKey, String mediaUrl) {
      // Drops any old audio and sets state 1 for the new media key and URL.
      this.data = new byte[0];
      this.mediaKey = mediaKey;
      this.mediaUrl = mediaUrl;
      this.setState(1);
   }

   public void queue() {
      this.setState(2);
   }

   public int getIconId() {
      return 46;
   }

   public int getIconIndex() {
      return this.state == 9?38:super.getIconIndex();
   }

   public int getStateIconId() {
      switch(this.playState) {
      case 0:
         return 44;
      case 1:
         return 45;
      default:
         return -1;
      }
   }

   public String getDisplayId() {
      if(this.displayId == null) {
         // voiceNoteId is formatted as a duration once and cached for later calls.
         this.displayId = StringUtil.formatDuration(this.voiceNoteId);
      }

      return this.displayId;
   }

   public String getTimeText() {
      if(this.playState == 0) {
         return this.getDisplayId();
      }

      // For example, with voiceNoteId 5000 and two ticks, the text shows formatDuration(3000).
      return StringUtil.formatDuration(this.voiceNoteId - this.playedMillis);
   }

   public String getText() {
      switch(this.state) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
         return "Voice note";
      case 8:
      case 9:
         return "Sending...";
      default:
         return "";
      }
   }

   public int getStatusIcon() {
      // Returns 1 while downloading or while uploading in state 9, and 0 otherwise.
      return this.downloading?1:(this.state == 9?1:0);
   }

   protected void redrawViews() {
      this.progressBar.repaint();
   }

   public ProgressItem getProgressBar() {
      return this.progressBar;
   }

   public String getFileId() {
      return this.mediaKey;
   }

   public String getFileName() {
      return this.mediaUrl;
   }

   public int getVoiceNoteId() {
      return this.voiceNoteId;
   }

   public void showMessage(String message) {
      ListScreen2.showMessage("Error", message);
   }

   public void handleCommand(String command) {
      this.getConversation().handleCommand(command);
   }

   public void onSelect() {
      // In state 2 a select re-sends through the upload path. Otherwise, with no data, a download
      // starts once the connection is ready; with data, select plays the note when idle or stops
      // the sound while it is playing.
      if(this.state == 2 && this.data != null) {
         this.setState(8);
      } else if(this.data.length == 0) {
         if(!ServerConnection.getInstance().checkReady()) {
            return;
         }

         this.startDownload();
      } else {
         switch(this.playState) {
         case 0:
            this.startPlayback();
            break;
         case 1:
            AppServices.stopSound();
         }
      }

   }
}
