class FriendReportListener implements ValueCallback {

	FriendReportListener(FriendRequest userId) {
		owner = userId;
	}

	public void accept(Object source, int type, Object result) {
		// Only callback type 3 carries a report. The result is an array holding the reason as an
		// Integer and the comment as a String.
		if (type != 3)
			return;
		Object[] params = (Object[]) result;
		Integer reason = (Integer) params[0];
		String comment = (String) params[1];
		FriendRequest.sendReportFor(owner, reason.intValue(), comment);
		FriendRequest.dismissOwner(owner);
	}

	private final FriendRequest owner;
}
