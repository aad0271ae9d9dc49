/**
 * Menu action that opens the device camera for the owning screen and passes captured data to the
 * stored upload callback.
 */
final class CameraPhotoListener implements ItemListener {

	private final ResponseListener uploadCallback;
	private final ListScreen2 owner;

	CameraPhotoListener(ResponseListener uploadCallback, ListScreen2 owner) {
		this.uploadCallback = uploadCallback;
		this.owner = owner;
	}

	public void onItemAction(ListItem item) {
		AppServices.openCamera(owner, uploadCallback);
	}
}
