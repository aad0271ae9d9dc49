/**
 * On first request, builds the prompt that matches message type 3 to 7 and keeps it. Any other
 * type gives null on every call.
 */
public class TextInputItem extends ChatMessage {
	private ListItem filter;
	
	public ListItem getFilter() {
		if (filter == null) {
			switch (getType()) {
				case 3:
					filter = PromptItem.createNewProfilePhoto();
					break;
				case 4:
					filter = PromptItem.createRelationship(getText());
					break;
				case 5:
					filter = PromptItem.createStatus(getText());
					break;
				case 6:
					filter = PromptItem.createDisplayName(getText());
					break;
				case 7:
					filter = PromptItem.createNewAlbumPhoto();
					break;
			}
		}
		return filter;
	}
}
