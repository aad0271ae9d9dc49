/**
 * Holds fixed English display texts as public constant arrays and one title, so entries are
 * reached by position and the order inside each array matters to any code that picks entries by
 * index. The two help texts are string arrays with empty strings between paragraphs; the short
 * version leaves out the line about purchasing credits. The network settings title is typed as
 * Object rather than String.
 */
public class StatusTexts {
	public static final String[] notificationLabels = {
		"Friend Online",
		"New Private Msg",
		"New Room Msg",
		"New Share",
		"Msg in Window",
		"Error Occurs",
		"Invited to Chat",
		"Added as Friend",
		"Vibrate",
		"New Status Update"
	};
	public static final Object networkSettingsTitle = "Network Settings";
	public static final String[] relationshipStatuses = {
		"None",
		"Single",
		"Dating",
		"Engaged",
		"Married",
		"It's Complicated"
	};
	public static final String[] starLevelNames = {
		"Novice",
		"Amateur",
		"Senior",
		"Enthusiast",
		"Professional",
		"Expert",
		"Leader",
		"Veteran",
		"Master",
		"Ultimate",
		"Sapphire",
		"Emerald",
		"Ruby",
		"Diamond",
		"Black Diamond",
		"Talkly Moderator",
		"Talkly Global Moderator",
		"Talkly Staff"
	};

	public static final String[] friendshipTypes = {
		"None",
		"Friendship",
		"Flirting",
		"Relationship"
	};

	public static final String[] starHelpLong = new String[] {
		"You can increase your star level by:",
		"",
		"- Spending time on Talkly",
		"- Purchasing GoCredits",
		"- Chatting in rooms and adding friends",
		"",
		"You can see your star progress on your profile at any time, and when your star level increases, " +
		"you will receive a notification."
	};

	public static final String[] starHelpShort = new String[] {
			"You can increase your star level by:",
			"",
			"- Spending time on Talkly",
			"- Chatting in rooms and adding friends",
			"",
			"You can see your star progress on your profile at any time, and when your star level increases, " +
			"you will receive a notification."
	};
}
