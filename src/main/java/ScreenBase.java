public abstract class ScreenBase extends ChatMessage {
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
		MessageCache.addBase(getConversation(), this);
		getConversation().onMessageChanged(this);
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
			getConversation().onMessageChanged(this);

		redrawViews();
		onStateChanged();
	}
	
	public int getState() {
		return state;
	}
	
	public abstract void onStateChanged();
	
	/**
	 * Shows a new message in its conversation, then runs the step of its current state (send,
	 * acknowledge), since the create methods set the first state without setState.
	 */
	public void notifyChanged() {
		getConversation().onMessage(this);
		onStateChanged();
	}
	
	/**
	 * Icon drawn beside the bubble; -1 for none.
	 */
	public int getIconIndex() {
		return -1;
	}
	
	public boolean isIconShown() {
		return getIconIndex() != -1;
	}
	
	public int getColorStyle() {
		return 0;
	}
	
	// 1 puts the bubble on the right, for outgoing messages.
	public int getAlignment() {
		return getCategory() == 2 ? 1 : 0;
	}
	
	public TextLine[] getViews() {
		// Views are laid out once on first request and reused afterwards.
		if (views == null) views = TextLine.layoutText(this);
		return views;
	}
	
	protected void redrawViews() {
		if (views == null) return;
		for (int i = 0; i < views.length; ++i) views[i].repaint();
		Ads.chatForm.requestFullRedraw();
	}
	
	public void removeFirstItem() {
		if (views == null) return;
		// Removes only the last laid-out line despite the method name.
		TextLine view = views[views.length - 1];
		getConversation().getScreen().removeItem(view);
	}
	
	public String toString() {
		return super.toString();
	}
	
	protected int state = -1;
	long startTime = -1;
	TextLine[] views;
}
