/**
 * Receives file data chosen for a photo slot and forwards the bytes, with the stored type, index
 * and owning screen, to PhotoAlbumForm's upload path; error and completion callbacks do nothing.
 */
final class AlbumPhotoUploadHandler implements TransferListener {

	private final byte photoType;
	private final int itemIndex;
	private final ListScreen2 owner;

	AlbumPhotoUploadHandler(byte photoType, int itemIndex, ListScreen2 owner) {
		this.photoType = photoType;
		this.itemIndex = itemIndex;
		this.owner = owner;
	}

	public void onData(String filePath, String mimeType, byte[] data) {
		PhotoAlbumForm.uploadPhotoBridge(photoType, itemIndex, data, owner);
	}

	public void onError(String filePath, String errorMessage) {
	}

	public void onComplete(String filePath, String mimeType) {
	}
}
