public class MediaItemBase extends ScreenBase {
	public void onStateChanged() {
		switch (state) {
			case 1:
				if (!contact.isOnline())
					return;
				
				if (ServerConnection.getInstance().sendDelivered(contact.getUserId(), contact.getUsername(), getStartTime(), 0))
					setState(2);
				break;
			case 2:
				break;
			case 3:
				if (!contact.isOnline())
					return;
				
				if (ServerConnection.getInstance().sendRead(this))
					setState(4);
				break;
			case 4:
				break;
		}
	}
	
	public void setState(int nextState) {
		// Must be a valid transition.
		if (!canTransition(nextState))
			return;
		
		super.setState(nextState);
		
		if (nextState == 3 || nextState == 4)
			AppServices.getPlatform().onConversationRead(getConversation());
	}
}
