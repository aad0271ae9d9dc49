/**
 * The constructor builds and shows a confirmation screen with a prompt naming the friend and two
 * buttons. Each space in the name becomes "* *", so every word sits between asterisk pairs. Remove
 * calls removeContact(true), and Remove and block calls removeFromList(true, true). Either one
 * then returns to the screen that was current when the form was made.
 */
public class RemoveFriendForm extends ListScreen2 implements ItemListener {
	private ChatRoom2 friend;
	private TextButton removeButton;
	private TextButton removeAndBlockButton;

	public RemoveFriendForm(ChatRoom2 friend) {
		super("Remove Friend");
		this.friend = friend;
		setParentScreen(AppServices.getScreen().getCurrentScreen());
		addTextLines(StringUtil.format("Are you sure you want to remove *{0}* from your friends list?", StringUtil.replace(friend.getDisplayName(), " ", "* *")));
		addTextLines("");
		removeButton = new TextButton("Remove", this);
		appendItem(removeButton);
		removeAndBlockButton = new TextButton("Remove and block", this);
		appendItem(removeAndBlockButton);
		addTextLines("");
		showScreen();
	}

	public void removeFriend() {
		// The plain Remove button removes the friend and tells the server; Remove and block also blocks.
		friend.removeContact(true);
		goBack();
	}

	public void removeAndBlock() {
		friend.removeFromList(true, true);
		goBack();
	}

	public void onItemAction(ListItem item) {
		if (item == removeButton) {
			removeFriend();
		} else if ( item == removeAndBlockButton) {
			removeAndBlock();
		}
	}
}
