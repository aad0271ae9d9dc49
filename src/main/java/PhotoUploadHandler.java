/**
 * Receives camera data for a photo slot and forwards it, with the stored type, index and owner, to
 * PhotoAlbumForm's upload path; onDone does nothing.
 */
final class PhotoUploadHandler implements ResponseListener {

	private final byte photoType;
	private final int itemIndex;
	private final ListScreen2 owner;

	PhotoUploadHandler(byte photoType, int itemIndex, ListScreen2 owner) {
		this.photoType = photoType;
		this.itemIndex = itemIndex;
		this.owner = owner;
	}

	public void onData(byte[] data) {
		PhotoAlbumForm.uploadPhotoBridge(photoType, itemIndex, data, owner);
	}

	public void onDone() {
	}
}
