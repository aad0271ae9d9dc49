/**
 * Contract for screens that expose text, cursor and scroll positions and accept data updates.
 */
public interface Screen extends CommandTarget {
	void setMode(int mode);
	ChatRoom2 getConversation();
	
	String getText();
	String getLabel();
	Theme getTheme();
	
	int getFirstIndex();
	int getProgress();
	int getLastIndex();
	int getCursorPosition();
	
	String getSubject();
	String getBody();

	void setData(int action, byte[] data);

	void onHide();
	void refreshView();
}
