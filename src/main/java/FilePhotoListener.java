/**
 * Menu action that opens a file browser to send a file, routing results to the stored transfer
 * callback and owner.
 */
final class FilePhotoListener implements ItemListener {

	private final TransferListener uploadResultCallback;
	private final ListScreen2 owner;

	FilePhotoListener(TransferListener uploadResultCallback, ListScreen2 owner) {
		this.uploadResultCallback = uploadResultCallback;
		this.owner = owner;
	}

	public void onItemAction(ListItem item) {
		new FileBrowserScreen().startSend(uploadResultCallback, owner);
	}
}
