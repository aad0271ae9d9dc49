/*
 * A voice-note message, downloaded on first select and then played or stopped on later selects. A
 * download registers the note in MessageCache under its record id and asks the server for it.
 * Chunks fill a buffer of dataSize bytes and advance the progress view. On completion it plays if
 * the conversation is open, else repaints. Player events reset playback, and end of media moves
 * the message to state 3.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class VoiceNote extends MediaItemBase implements Screen, PlayerListener {
	/*
	 * Properties.
	 */
	protected int duration;
	private String durationText;
	private int elapsed = 0;
	
	/*
	 * Network properties.
	 */
	protected String recordId = "";
	protected String fileName = "";
	protected int dataSize = 0;
	
	// Downloading.
	private int received = 0;
	protected byte[] data = new byte[0];
	private boolean downloading;
	
	// Playback.
	private int playState = 0;
	private ProgressItem view;
	
	public VoiceNote() {
		text = "Voice note received";
		
		view = new ProgressItem(this);
	}
	
	// Download.
	private void startDownload() {
		// A select during a download sends no second request.
		if (downloading)
			return;
		
		downloading = true;
		
		MessageCache.putModel(recordId, this);
		ServerConnection.getInstance().sendVd(this);
	}
	
	public void onDownloaded(int length) {
		// Allocates the whole buffer from dataSize and resets the write offset. Every chunk must
		// fit in it, or arraycopy throws.
		data = new byte[dataSize];
		received = 0;
		view.setMaxValue(length);
	}
	public void appendChunk(int packetId, byte[] chunk) {
		// Chunks are written in arrival order at the running offset; for example, chunks of 512
		// and 300 bytes fill 0-511, then 512-811.
		System.arraycopy(chunk, 0, data, received, chunk.length);
		received += chunk.length;
		
		// Update the progress.
		view.setValue(packetId + 1);
	}
	
	public void onDownloadComplete() {
		downloading = false;
		
		MessageCache.removeModel(recordId);
		ServerConnection.getInstance().sendVder(this);
		
		if (getConversation().isOpen()) {
			startPlayback();
		} else {
			redrawViews();
		}
	}
	
	/**
	 * Resets data to empty so the next select starts a fresh download.
	 */
	public void onDownloadFailed() {
		downloading = false;
		
		// Reset the state.
		data = new byte[0];
		
		// Remove from the cache, so it can be reloaded.
		MessageCache.removeModel(recordId);
		
		redrawViews();
	}
	
	// Playback.
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.ERROR) {
			playState = 0;
			elapsed = 0;
			
			ListScreen2.showMessage("Error", "Your phone was unable to play this voice note. Please make sure your phone is not in silent mode and try again.");
			return;
		} else if (event == "im.2go.play.sec") {
			elapsed += 1000;
			redrawViews();
			return;
		}
		
		// Any other event, including end of media, returns to idle and resets the elapsed time.
		playState = 0;
		elapsed = 0;
		
		if (event == PlayerListener.END_OF_MEDIA && (state != 3 || state != 4))
			setState(3);
		
		redrawViews();
	}
	
	// MediaItem.
	public int getIconId() {
		return 46;
	}
	public int getProgress() {
		return -1;
	}
	public int getStateIconId() {
		switch (playState) {
			case 0:
				return 44;
			case 1:
				return 45;
			default:
				return -1;
		}
	}
	
	// TextItem.
	public int getStatusIcon() {
		return (downloading ? 1 : 0);
	}
	public String getText() {
		if (downloading)
			return "Loading...";
		
		return "Voice note";
	}
	
	// Items.
	private String getDurationText() {
		if (durationText == null)
			durationText = StringUtil.formatDuration(duration);
		return durationText;
	}
	
	public String getTimeText() {
		// While idle it shows the cached full duration; while playing it shows the time remaining.
		if (playState == 0)
			return getDurationText();
		return StringUtil.formatDuration(duration - elapsed);
	}
	
	// Views.
	protected void redrawViews() {
		view.repaint();
	}
	
	public ProgressItem getProgressBar() {
		return view;
	}
	
	// Methods.
	public String getFileId() {
		return recordId;
	}
	public String getFileName() {
		return fileName;
	}
	
	private void startPlayback() {
		playState = 1;
		
		AppServices.stopSound();
		AppServices.playSound(data, this);
		redrawViews();
	}
	
	// Commands.
	public void handleCommand(String command) {
		getConversation().handleCommand(command);
	}
	
	public void onSelect() {
		if (downloading)
			// Downloading now.
			return;
		
		// Not downloaded yet.
		if (data.length == 0) {
			// If not downloaded, no request is sent unless the connection reports ready.
			if (!ServerConnection.getInstance().checkReady())
				return;
			
			startDownload();
			return;
		}
		
		// Toggle playback.
		switch (playState) {
			// Select plays when idle and stops when playing.
			case 0:
				startPlayback();
				break;
			case 1:
				AppServices.stopSound();
				break;
		}
	}
}
