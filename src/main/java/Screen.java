/**
 * Contract of a voice-note message: its bubble, its download by file id, and its playback icons.
 */
public interface Screen extends CommandTarget {
	void onDownloaded(int chunkCount);
	ChatRoom2 getConversation();
	
	String getText();
	String getTimeText();
	ProgressItem getProgressBar();
	
	int getIconId();
	int getStatusIcon();
	int getIconIndex();
	int getStateIconId();
	
	String getFileId();
	String getFileName();

	void appendChunk(int index, byte[] chunk);

	void onDownloadFailed();
	void onDownloadComplete();
}
