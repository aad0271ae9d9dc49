/**
 * Moves a media message through numbered states: in state 1 or 3, if the server connection is
 * active, it sends the matching request and advances to 2 or 4 on success. Entering state 3 or 4
 * dispatches the conversation as a platform event.
 */
public class MediaItemBase extends ScreenBase {
	public void onStateChanged() {
		switch (state) {
			case 1:
				if (!ServerConnection.getInstance().isActive())
					return;
				
				if (ServerConnection.getInstance().sendM2r(getConversation().getType(), getConversation().getUsername(), getStartTime(), 0))
					setState(2);
				break;
			case 2:
				break;
			case 3:
				if (!ServerConnection.getInstance().isActive())
					return;
				
				if (ServerConnection.getInstance().sendM2re(this))
					setState(4);
				break;
			case 4:
				break;
		}
	}
	
	public RoomInfo getSender() {
		return getConversation();
	}
	
	public void setState(int nextState) {
		// Must be a valid transition.
		if (!canTransition(nextState))
			return;
		
		super.setState(nextState);
		
		if (nextState == 3 || nextState == 4)
			AppServices.getPlatform().dispatchEvent(getConversation());
	}
}
