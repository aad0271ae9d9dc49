public abstract class ScreenBase extends ChatMessage {
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
		MessageCache.addBase(getConversation(), this);
		getConversation().refreshIfSelected(this);
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Equal state is rejected; from 8 or 9 any change is allowed; otherwise state only moves
	 * forward. From 5, 7 passes and 3 does not.
	 */
	protected final boolean canTransition(int state) {
		if (this.state == state) return false;
		else if (this.state == 9 || this.state == 8) return true;
		else if (state < this.state) return false;
		return true;
	}
	
	public void setState(int state) {
		if (canTransition(state) == false) return;
		
			this.state = state;
			// The cache entry and selected-conversation refresh happen before views redraw and the
			// subclass hook runs.
			MessageCache.addBase(getConversation(), this);
			getConversation().refreshIfSelected(this);

		redrawViews();
		onStateChanged();
	}
	
	public int getState() {
		return state;
	}
	
	public abstract void onStateChanged();
	
	public TextLine[] getViews() {
		// Views are laid out once on first request and reused afterwards.
		if (views == null) views = TextLine.layoutText(this);
		return views;
	}
	
	protected void redrawViews() {
		if (views == null) return;
		for (int i = 0; i < views.length; ++i) views[i].repaint();
		Ads.chatScreen.repaintScreen();
	}
	
	public void removeFirstItem() {
		if (views == null) return;
		// Removes only the last laid-out line despite the method name.
		TextLine view = views[views.length - 1];
		getConversation().getScreen().removeView(view);
	}
	
	public String toString() {
		return super.toString();
	}
	
	protected int state = -1;
	long startTime = -1;
	TextLine[] views;
}
