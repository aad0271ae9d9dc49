import java.util.Hashtable;
import java.util.Vector;

public class FriendRequest extends ContactEntry {

	public static final Vector allRequests = new Vector(1);

	private String roomIdentifier;

	private String requestId;

	private String detail;

	private String avatarUrl;

	private String status2;

	private int level;

	private int rank;

	private boolean accepted;

	private ChatRoom owner;

	private String userJid;

	private static final Hashtable requestsByName = new Hashtable(1);

	public static FriendRequest lookup(String id) {
		return (FriendRequest) requestsByName.get(id);
	}

	public FriendRequest(String id, String userJid, String senderId) {
		// The constructor registers the instance under its id, so lookup finds it. Nothing shown
		// ever removes it from that table.
		super(id, null, null, -1, -1L, (short) -1, 'A', "");
		this.userJid = userJid;
		this.roomIdentifier = senderId;
		setDisplayName(senderId);
		requestsByName.put(id, this);
	}

	public void setDetails(String requestId, long groupId, String title,
			String type, String detail, String avatarUrl, String status2,
			int level, int rank, short width, boolean accepted) {
		this.requestId = requestId;
		this.groupId = groupId;
		statusText = type;
		this.detail = detail;
		this.avatarUrl = avatarUrl;
		this.status2 = status2;
		this.level = level;
		this.rank = rank;
		flags = width;
		this.accepted = accepted;
	}

	public void setOwner(ChatRoom owner) {
		this.owner = owner;

	}

	public String getRequestId() {
		return requestId;
	}

	public String getDetail() {
		return detail;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getStatus() {
		return status2;
	}

	public int getLevel() {
		return level;
	}

	public int getRank() {
		return rank;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public String getUserJid() {
		return userJid;
	}

	public void handleCommand(String cmd) {
		if (!ServerConnection.getInstance().checkReady()) {
			return;
		}
		if ("Accept".equals(cmd)) {
			// The full id is remembered before the accept is sent. Both accepting and declining go
			// through removeSelf, which needs the owner set by attachRequest.
			allRequests.addElement(getFullId());
			ServerConnection.getInstance().sendRa(getFullId(), getUsername(),
					"Friends", getType(), false);
			removeSelf();
		} else if ("Decline".equals(cmd)) {
			ThumbnailCache.getInstance().removeThumb(groupId);
			removeSelf();
		} else if (cmd == "View Photos") {
			final ImageLoadScreen loadScreen = new ImageLoadScreen();
			loadScreen.startLoad(groupId, false);
		} else if ("Report Abuse".equals(cmd)) {
			String title = "Is this inappropriate? Tell us why:";
			String prompt = getDisplayName()
					+ " will not know about your report and won't be able to contact you.";
			final FriendReportListener listener = new FriendReportListener(this);
			ReportAbuseScreen form = new ReportAbuseScreen(title);
			// The option codes here are not in display order: Annoying is 4 and Other is 3. The
			// server receives these numbers.
			form.addReason("Annoying", 4);
			form.addReason("Nudity", 0);
			form.addReason("Offensive Status/Name", 1);
			form.addReason("Scammer/Hacker", 2);
			form.addReason("Fake Profile", 5);
			form.addReason("Other", 3);
			form.show(prompt, 3, listener);
		}
	}

	private void sendReport(int reason, String detail) {
		ServerConnection.getInstance().sendCrpr(getUsername(),
				roomIdentifier, reason, detail, userJid);
	}

	private void removeSelf() {
		owner.removeRequest(this);
	}

	static void sendReportFor(FriendRequest request, int reason, String detail) {
		request.sendReport(reason, detail);
	}

	static void dismissOwner(FriendRequest request) {
		request.removeSelf();
	}
}
