/**
 * Menu action for devices without camera support; it only shows a message explaining the
 * alternative.
 */
final class CameraUnavailableListener implements ItemListener {

	public void onItemAction(ListItem item) {
		ListScreen2.showMessage("Chatter", "Your phone is not able to take pictures in Chatter. You can take a picture before starting Chatter, save it and send it as a file instead.");
	}
}
