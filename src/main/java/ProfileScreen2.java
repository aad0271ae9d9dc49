/**
 * Lists a contact's profile as item rows plus menu commands. Data comes from the stored profile in
 * ProfileStore, from server updates as string arrays, from a friend request object or from room
 * details. Each path reads its fields and calls buildProfile, which clears and rebuilds the whole
 * list. Server updates are dropped unless their record id equals the shown contact's full id.
 * Chosen commands go to the contact itself.
 */
public class ProfileScreen2 extends ListScreen2 implements CommandTarget {
	private ContactEntry contact;
	
	// Instance.
	public ProfileScreen2() {
		super("2go Profile", 21);
		
		setWrapNavigation(false);
		setCommandListener(this);
	}
	
	/**
	 * When the connection is active nothing is built here; the list is left for the update
	 * callbacks to fill.
	 */
	public void showContact(ContactEntry contact) {
		this.contact = contact;
		
		// Show the stored profile when the connection is not active.
		if (!ServerConnection.getInstance().isActive()) {
			showProfile();
		}
		
		setParentScreen(AppServices.getScreen().getCurrentScreen());
		super.showScreen();
	}
	
	private void addViewPhotosCommand() {
		// The command is added only when pictures are enabled and the contact is a ChatContact. It
		// also becomes the soft-key label.
		if (!DeviceInfo.isShowPics())
			return;
		if (!(contact instanceof ChatContact))
			return;
		
		addMenuItem("View Photos");
		commandLabel = "View Photos";
		updateCommands();
	}
	
	private void addPhotoStrip() {
		if (!(contact instanceof ChatContact))
			return;
		
		ChatContact chat = (ChatContact)contact;
		// No photos means no strip. Otherwise it adds a label with the formatted photo count, then
		// a separator.
		if (chat.getSize2() == 0)
			return;
		
		appendItem(new LabelItem2(null, 18, StringUtil.formatCount(chat.getSize2()), ThemeManager.getListSelectedColor(), ThemeManager.getAltBaseColor()));
		appendItem(new SeparatorItem(true, 0, 0));
	}
	
	private void showProfile() {
		String[] profile = ProfileStore.loadProfile(contact.getFullId());
		
	    // With no stored profile, only the avatar and an offline note are shown, and loading is
	    // cleared so the screen is usable.
	    if (profile == null) {
	    	clear();
	    	clearMenuItems();
	    	
		    appendItem(new AvatarItem(contact, (byte) 1));
			TextItem2.create("Profile will be available when you're online.", this);
			
	    	setLoading(false);
	    } else {
		    // Stored layout: 0 id, 1 gender, 2 age, 3 relationship, 4 friendship, 5 country, 6
		    // rooms nick, 7 star level, 8 verified. Entries 3 and 4 must be integers or parseInt
		    // throws.
		    String fullId = profile[0];
		    String gender = profile[1];
		    String age = profile[2];
		    int relationship = Integer.parseInt(profile[3]);
		    int friendship = Integer.parseInt(profile[4]);
		    String country = profile[5];
		    String roomsNick = profile[6];
		    int starLevel = StringUtil.toInt(profile[7]);
		    boolean verified = StringUtil.toBoolean(profile[8]);

		    buildProfile(fullId, contact.getStatusText(), gender, age, country, verified, false, relationship, friendship, starLevel, roomsNick);
		    addViewPhotosCommand();
	    }
	}
	
	public void refreshProfile() {
	    // Unlike showProfile, a missing stored profile leaves the screen as it is.
	    String[] profile = ProfileStore.loadProfile(contact.getFullId());
	    if (profile == null)
	    	return;

	    String fullId = profile[0];
	    String gender = profile[1];
	    String age = profile[2];
	    int relationship = Integer.parseInt(profile[3]);
	    int friendship = Integer.parseInt(profile[4]);
	    String country = profile[5];
	    String roomsNick = profile[6];
	    int starLevel = StringUtil.toInt(profile[7]);
	    boolean verified = StringUtil.toBoolean(profile[8]);

	    buildProfile(fullId, contact.getStatusText(), gender, age, country, verified, true, relationship, friendship, starLevel, roomsNick);
	    addViewPhotosCommand();
	}
	
	public void onProfileUpdate(String[] fields) {
		// Update layout: 1 record id, 2 group id, 4 status, 5 gender, 6 age, 7 country, 9 rooms
		// nick, 10 relationship, 11 friendship, 12 star, 13 last-seen time, 14 verified.
		// Everything is parsed before the contact check, so a malformed number throws even for
		// another contact.
		String recordId = fields[1];
		// The username row shows the record id reduced by extractUsername.
		String fullId = StringUtil.extractUsername(recordId);
		long cid = Long.parseLong(fields[2]);
		String statusText = fields[4];
	    String gender = fields[5];
	    String age = fields[6];
	    String country = fields[7];
	    String roomsNick = fields[9];
	    int relationship = Integer.parseInt(fields[10]);
	    int friendship = Integer.parseInt(fields[11]);
	    int starLevel = StringUtil.toInt(fields[12]);
	    long time = Long.parseLong(fields[13]);
	    boolean verified = StringUtil.toBoolean(fields[14]);

	    if (contact == null || !contact.getFullId().equals(recordId))
	    	return;
	    if (contact instanceof ChatRoom2)
	    	((ChatRoom2)contact).setLastSeen(time);
	    
	    contact.setGroupId(cid);
	    
	    // Save the profile to record store.
	    ProfileStore.saveProfile(contact, fields);

	    buildProfile(fullId, statusText, gender, age, country, verified, true, relationship, friendship, starLevel, roomsNick);
	    addViewPhotosCommand();
	}
	
	/**
	 * Status updates carry only star level and verified. buildProfile gets nulls and zeros for the
	 * rest, so the rebuilt list shows just those rows besides the fixed items.
	 */
	public void onStatusUpdate(String[] fields) {
		String recordId = fields[1];
		String fullId = StringUtil.extractUsername(recordId);
		int starLevel = StringUtil.toInt(fields[3]);
		boolean verified = StringUtil.toBoolean(fields[4]);
		
	    if (contact == null || !contact.getFullId().equals(recordId))
	    	return;
	    
	    buildProfile(fullId, null, null, null, null, verified, false, 0, 0, starLevel, null);
	    addViewPhotosCommand();
	}

	/**
	 * This layout differs from the profile update: 8 relationship, 9 friendship, 10 rooms nick, 11
	 * star level, 12 verified.
	 */
	public void onFriendUpdate(String[] fields) {
		String recordId = fields[1];
		String fullId = StringUtil.extractUsername(recordId);
		long cid = Long.parseLong(fields[2]);
		String statusText = fields[4];
	    String gender = fields[5];
	    String age = fields[6];
	    String country = fields[7];
	    int relationship = Integer.parseInt(fields[8]);
	    int friendship = Integer.parseInt(fields[9]);
	    String roomsNick = fields[10];
	    int starLevel = StringUtil.toInt(fields[11]);
	    boolean verified = StringUtil.toBoolean(fields[12]);
	    
	    if (contact == null || !contact.getFullId().equals(recordId))
	    	return;

	    contact.setGroupId(cid);
	    
	    // Build the profile screen.
	    buildProfile(fullId, statusText, gender, age, country, verified, false, relationship, friendship, starLevel, null);
	    // Request actions replace the usual menu and the soft key opens it. The rooms nick is not
	    // a row here but becomes the Add Friend message text.
	    addMenuItem("Accept");
	    addMenuItem("Decline");
	    addSeparatorItem();
	    addMenuItem("View Photos");
	    addSeparatorItem();
	    addMenuItem("Report Abuse");
	    commandLabel = "Menu";
	    updateCommands();

	    // Show the "Add Friend" message.
	    showMessage("Add Friend", roomsNick);
	}
	
	/**
	 * Shows the profile screen using buddy request contact.
	 * @param request - the buddy request contact to be shown
	 */
	public void showUser(FriendRequest request) {
		// Each value is read from the request's getter in the position buildProfile expects.
		String recordId = request.getFullId();
		String userId = request.getUsername();
	    String statusText = request.getStatusText();
	    String gender = request.getDetail();
	    String age = request.getAvatarUrl();
	    String country = request.getStatus();
	    int relationship = request.getLevel();
	    int friendship = request.getRank();
	    String buddyName = request.getRequestId();
	    short starLevel = request.getFlags();
	    boolean verified = request.isAccepted();

	    this.contact = request;
	    if (contact == null || !contact.getFullId().equals(recordId))
	    	return;
	    
	    // Build the profile screen.
	    buildProfile(userId, statusText, gender, age, country, verified, false, relationship, friendship, starLevel, null);
	    addMenuItem("Accept");
	    addMenuItem("Decline");
	    addSeparatorItem();
	    addMenuItem("View Photos");
	    addSeparatorItem();
	    addMenuItem("Report Abuse");
	    commandLabel = "Menu";
	    // The back soft key reads Decline, and goBack sends Decline to a FriendRequest instead of
	    // leaving the screen.
	    backLabel = "Decline";
	    updateCommands();

	    // Show the "Add Friend" message.
	    showMessage("Add Friend", buddyName);
	}
	
	public void showOwnProfile(ProfileItem contact) {
		this.contact = contact;
		// Shows the screen in a loading state. Nothing is built until a later call to buildProfile
		// clears the loading flag.
		setLoading(true);
		
		setParentScreen(AppServices.getScreen().getCurrentScreen());
		super.showScreen();
	}
	
	public void showRoomProfile(String roomId, long timestamp, String location, String interestName, int locationId, boolean secondAttempt) {
		// A contact must already be set, for example by showOwnProfile; otherwise the room data is
		// dropped.
		if (contact == null)
			return;
		
		contact.setGroupId(timestamp);
		// Passing -1 for relationship and friendship keeps those rows out, and false leaves out
		// the current status row.
		buildProfile(null, null, location, null, interestName, secondAttempt, false, -1, -1, locationId, null);
		
		String username = DeviceInfo.getUsername();
		// The user's own rooms profile gets an edit command. Any other profile gets friend request
		// and report commands.
		if (roomId.equals(username)) {
			addMenuItem("View Photos");
			addMenuItem("Edit Rooms Settings");
		} else {
			addMenuItem("Send Friend Request");
			addMenuItem("View Photos");
			addSeparatorItem();
			addMenuItem("Report Abuse");
		}
		
		commandLabel = "Menu";
		updateCommands();
		
		// The hint is shown at most once. The counter rises before the message is built, so it
		// counts even when no message results.
		int attempts = DeviceInfo.getRoomsHintCount();
		if (attempts >= 1)
			return;
		
		// Only show this message once.
		DeviceInfo.setRoomsHintCount(attempts + 1);
		
		String message = ChatRoom.buildViewMessage(roomId);
		if (message == null)
			return;
		
		ListScreen2.showMessage("Rooms Profile", message);
	}
	
	private void buildProfile(String userId, String statusText, String gender, String age, String country, boolean verified, boolean canViewGeneral, int relationship, int friendship, int starLevel, String roomsNick) {
		// Rebuilds from scratch: the list and menu are cleared and the back label is reset, so
		// callers add their menu items after this call.
		clear();
		clearMenuItems();
		backLabel = "Back";
		
		/*
		 * Add the avatar.
		 */
	    appendItem(new AvatarItem(contact, (byte) 1));
	    // The star label appears under the avatar only for level 15 or more.
	    if (isOldEnough(starLevel))
	    	appendItem(getStarIcon(starLevel));
	    
	    // Add photo strip.
	    addPhotoStrip();
	    
	    /*
	    * Add the status text item.
	    */
	    if (!StringUtil.isEmpty(statusText)) {
	    	appendItem(StatusItem.createIconLabel(statusText));
	    	appendItem(new SeparatorItem(true, 0, 0));
	    }
	    
	    /*
	     * Add the general profile information.
	     */
	    if (userId != null)
	    	appendItem(new LabelItem2("Username:", -1, userId));
	    if (gender != null)
	    	appendItem(new LabelItem2("Gender:", -1, gender));
	    if (age != null)
	    	appendItem(new LabelItem2("Age:", -1, age));
	    if (country != null)
	    	appendItem(new LabelItem2("Location:", -1, country));
	    // Relationship and friendship values index StatusTexts arrays. A value of 0 or less shows
	    // no row.
	    if (relationship > 0)
    		appendItem(new LabelItem2("Relationship:", -1, StatusTexts.relationshipStatuses[relationship]));
	    if (friendship > 0)
	    	appendItem(new LabelItem2("Looking For:", -1, StatusTexts.friendshipTypes[friendship]));
	    
	    appendItem(new SeparatorItem());
	    
	    /*
	     * Add the verified status.
	     */
	    int valueIcon = (verified ? 47 : 48);
	    String valueText = (verified ? "Verified" : "Not verified");
	    appendItem(new LabelItem2("Verified:", valueIcon, valueText));
	    
	    /*
	     * Add the current status label.
	     */
	    if (canViewGeneral)
	    	appendItem(new LabelItem2("Currently:", contact.getLimit(), contact.getStatusDescription()));
	    
	    /*
	     * Add the Rooms profile information.
	     */
	    appendItem(new SpacerItem());
	    TextItem3 roomsInfo = new TextItem3("2go Rooms Information", ThemeManager.getScrollbarThumbColor());
	    roomsInfo.setLayout(2);
	    appendItem(roomsInfo);
	    appendItem(new SpacerItem());
	    
	    // A negative star level hides the Star row. Otherwise the level indexes starLevelNames and
	    // picks the icon.
	    if (starLevel >= 0)
	    	appendItem(new LabelItem2("Star:", StringUtil.getStarIconId(starLevel), StatusTexts.starLevelNames[starLevel]));
	    if (roomsNick != null)
	    	appendItem(new LabelItem2("Rooms Nick:", -1, roomsNick));
	    
	    setCommandListener(this);
	    setLoading(false);
	}
	
	/*
	 * Command handler.
	 */
	public void handleCommand(String command) {
		contact.handleCommand(command);
	}
	
	public void startSelectMode() {
		setCommandListener(this);
		super.startSelectMode();
	}
	
	/**
	 * Rebuilds activeCommands from menuItems on each call. With no menu items, the previous
	 * command list stays.
	 */
	public void updateCommands() {
		// Convert the items (String) to Commands (ItemList).
		if (menuItems != null)
			activeCommands = new ItemList(menuItems);
	}
	
	public void onSelect() {
		// A single command runs at once; several commands open the selection list.
		if (activeCommands.size() == 1) {
			contact.handleCommand(activeCommands.getFirstTitle());
		} else {
			startSelectMode();
		}
	}
	
	public void goBack() {
		// A friend request is declined rather than left, and the contact is kept.
		if (contact instanceof FriendRequest) {
			((FriendRequest)contact).handleCommand("Decline");
			return;
		}
		
		// Go "back".
		super.goBack();
		
		// Forget the contact.
		contact = null;
	}
	
	public boolean isShowingContact(ContactEntry obj) {
		return obj == contact && isShown();
	}
	
	/*
	 * Star levels.
	 */
	private static boolean isOldEnough(int level) {
		return level >= 15;
	}
	
	private static StatusItem getStarIcon(int level) {
		return StatusItem.createTextLabel(StatusTexts.starLevelNames[level]);
	}
}
