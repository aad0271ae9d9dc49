/**
 * Fallback action that only shows a message saying file sending is unsupported.
 */
final class FileSendUnavailableListener implements ItemListener {

	public void onItemAction(ListItem item) {
		ListScreen2.showMessage("Chatter", "Your phone is not able to send files in Chatter.");
	}
}
