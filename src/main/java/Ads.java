/*
 * Holds static references to the app's main screens and drives startup and login. The constructor
 * must run first: it sets instance, which isConnected and setConnected dereference. init loads
 * settings and theme and shows the loading screen. launch either builds the screens and restores
 * stored data (stage 5) or schedules event 20, and both paths call connectNext. showStartScreen
 * then picks a screen from the DeviceInfo stage. The stopped flag lets forceLogin and cancelLogin
 * each act at most once per instance, and autoLogin acts only after one of them has set it.
 */
import java.util.Hashtable;

public final class Ads {
	/**
	 * Set by the constructor; isConnected and setConnected throw NullPointerException if called
	 * before any Ads exists.
	 */
	public static Ads instance;
	public static MainMenuScreen menu;
	public static ChatsScreen listScreen;
	public static FriendsScreen contactsForm;
	public static RoomsMenu settingsForm;
	public static AbstractChatScreen chatForm;
	/**
	 * Set true by launch at stage 5 or by setOnline. It makes onResume log out instead of
	 * auto-logging in, makes reloadApp skip reloading the roster, and feeds the list-showing check
	 * in finishSession.
	 */
	private boolean online;
	private boolean connected;
	/**
	 * Once true, forceLogin and cancelLogin return at once; autoLogin requires it to be true.
	 */
	private boolean stopped;
	public static ListScreen2 currentForm;
	public static LoadingScreen loadingScreen;
	private static String emailDomain;
	/**
	 * Created on the first registerEntity call, so getEntity returns null until then.
	 */
	private static Hashtable entities;
	private static boolean active;
	// Set while the app is in the background (event 82); event 83 resumes it.
	static boolean suspended;
	// The ad placement in use; opening a private room from an invite switches to the room one.
	public static int placement;
	public static int roomPlacement;
	// The ad banner chat screens show; it stays null while the server reports ads off (SEG).
	public static PixelImage banner;

	public Ads() {
		Ads.instance = this;
		ServerConnection.getInstance().loadServerList();
	}

	public void init() {
		Settings.init();
		DeviceInfo.loadAlertSettings();
		ThemeManager.loadResources();
		StatusTicker.start();
		ThemeManager.resetDefaults();
		ThemeManager.loadTheme();
		// The dot spinner runs only when the splash is not ready and the stage is not 5.
		loadingScreen = new LoadingScreen(!ThemeManager.isSplashReady() && DeviceInfo.getStage() != 5);
		loadingScreen.showScreen(ThemeManager.getOverlayImage());
	}

	public void launch() {
		Ads.setActive(true);
		ThemeManager.buildIconSheets();
		if (DeviceInfo.getStage() == 5) {
			this.online = true;
			// Screens are built once and shared; reloadApp has the same guard, so whichever path
			// runs first creates them.
			if (menu == null) {
				menu = new MainMenuScreen();
				contactsForm = new FriendsScreen();
				listScreen = new ChatsScreen();
				settingsForm = new RoomsMenu();
			}
			RosterStore.loadRoster();
			// Needs listScreen, which the block above guarantees.
			this.refreshLists();
			TableCache.getInstance().flushAll();
			ServerConnection.getInstance().connectNext();
			// At stage 5 the connection is started before the splash; showLoading queues event 86
			// after the splash timeout.
			loadingScreen.showLoading(ThemeManager.getOverlayImage(), new AppEvent(86), ThemeManager.getSplashUrl(), ThemeManager.getSplashTimeout());
		} else {
			// Event 20 is queued after the splash timeout, then the connection is started.
			loadingScreen.showLoading(ThemeManager.getOverlayImage(), new AppEvent(20), ThemeManager.getSplashUrl(), ThemeManager.getSplashTimeout());
			ServerConnection.getInstance().connectNext();
		}
	}

	public void onResume() {
		if (this.online) {
			ServerConnection.getInstance().sendClientLogout();
		} else {
			this.autoLogin();
		}
	}

	public void reloadApp() {
		HistoryStack.clear();
		// When a reconnect is needed, all contacts are hidden and the method returns before any
		// screen is built or the stage is saved.
		if (ServerConnection.getInstance().isReconnectNeeded()) {
			ContactEntry.setAllVisible(false);
			ServerConnection.getInstance().noOp(false);
			return;
		}
		if (menu == null) {
			menu = new MainMenuScreen();
			contactsForm = new FriendsScreen();
			listScreen = new ChatsScreen();
			settingsForm = new RoomsMenu();
		}
		menu.refreshTitle();
		// The stage, username and encrypted password are stored before the login sequence runs.
		DeviceInfo.setStage(5);
		DeviceInfo.saveUsername();
		DeviceInfo.savePasswordEncrypted();
		// The login sequence is told false only when a version update is needed.
		ServerConnection.getInstance().runLoginSequence(!Settings.needsVersionUpdate());
		if (!DeviceInfo.hasProfileData()) {
			ServerConnection.getInstance().sendMpg();
		}
		// With a pending version update, the method stops after the login sequence and the
		// optional profile request, skipping sendSoi and the roster load.
		if (Settings.needsVersionUpdate()) {
			return;
		}
		ServerConnection.getInstance().sendSoi();
		// The roster is loaded here only when launch has not already done it at stage 5.
		if (!this.online) {
			RosterStore.loadRoster();
			this.refreshLists();
			TableCache.getInstance().flushAll();
		}
	}

	private void refreshLists() {
		// The chats list is disabled while rooms and chats load, then rebuilt once afterwards if
		// isPendingRebuild reports one is due.
		Ads.listScreen.setEnabled(false);
		ConversationStore.getInstance().loadRooms();
		ConversationStore.getInstance().loadChats();
		Ads.listScreen.setEnabled(true);
		if (Ads.listScreen.isPendingRebuild()) {
			Ads.listScreen.rebuild();
		}
	}

	public void showStartScreen() {
		// Stage 0 shows the welcome screen unless a reconnect is needed. Stage 2 starts
		// registration. Stage 6 shows the login form in mode 1, and stage 3 asks for the PIN in
		// mode 0. Stages 4 and 5 send a logout. Any other stage does nothing.
		switch (DeviceInfo.getStage()) {
		case 0: {
			if (ServerConnection.getInstance().isReconnectNeeded()) break;
			new WelcomeScreen().showScreen();
			break;
		}
		case 2: {
			// The response handler is registered for emptyText before the request goes out, so the
			// reply can be routed to AccountManager.
			ResponseTable.expect(AccountManager.emptyText, AccountManager.getInstance());
			ServerConnection.getInstance().sendRegisterSlg(AccountManager.emptyText);
			String number = DeviceInfo.getEnteredMobileNumber();
			// Falls back to the registered number when none was entered.
			if (number == null) {
				number = DeviceInfo.getMobileNumber();
			}
			AppServices.getScreen().showScreen(AccountManager.getInstance());
			ListScreen2.showMessage("Chatly", new StringBuffer().append("Your number ").append(number).append(" is not yet registered with Chatly. Please fill in your details on this screen.\n\nIf you've used Chatly before, press back and re-enter the number you registered with previously.").toString());
			break;
		}
		case 6: {
			LoginScreen.getInstance().show(1, "Please enter your Chatly details below:");
			break;
		}
		case 3: {
			String number = DeviceInfo.getEnteredMobileNumber();
			if (number == null) {
				number = DeviceInfo.getMobileNumber();
			}
			LoginScreen.getInstance().show(0, new StringBuffer().append("Please enter your Chatly PIN for ").append(number).append(".").toString());
			break;
		}
		case 4: 
		case 5: {
			ServerConnection.getInstance().sendClientLogout();
		}
		}
	}

	public static void showGoCredits(ListScreen2 parent) {
		// One manual entry is appended at the end if any history item has type 1, however many
		// such items there are.
		boolean hasManualOption = false;
		ListScreen2 screen = new ListScreen2("Get GoCredits", 20);
		screen.setParentScreen(parent);
		for (int i = 0; i < HistoryStack.size(); ++i) {
			GetterItem item = HistoryStack.get(i);
			if (item.getType() == 1) {
				hasManualOption = true;
			}
			screen.appendItem(item);
		}
		if (hasManualOption) {
			screen.appendItem(new GetterItem("Get GoCredits Manually", 13, true));
		}
		if (screen.size() == 0) {
			screen.setTextContent("Coming Soon...");
		}
		// This runs after the empty check, so when both conditions hold, both setTextContent calls
		// are made and this one comes last.
		if (!HistoryStack.isEnabled()) {
			screen.setTextContent("GoCredits are not yet supported in your country.");
		}
		screen.showScreen();
	}

	public static void showUpdatePrompt() {
		// Expects at least three entries: version, URL and change text. A null change text selects
		// the shorter message.
		String[] versionInfo = DeviceInfo.getLastVersionInfo();
		String version = versionInfo[0];
		String url = versionInfo[1];
		String changes = versionInfo[2];
		ListScreen2 screen = new ListScreen2("Chatly");
		String message = null;
		message = changes != null ? new StringBuffer().append("A new version of Chatly is now available. Here's what's new:    ").append(changes).append("    To upgrade your Chatly to ").append(version).append(", press Update").toString() : new StringBuffer().append("A new version of Chatly is now available.    To upgrade your Chatly to ").append(version).append(", press Update").toString();
		screen.addTextLines(message);
		UrlOpener urlOpener = new UrlOpener(url);
		screen.appendItem(new TextButton("Update", urlOpener));
		screen.setParentScreen(AppServices.getScreen().getCurrentScreen());
		screen.showScreen();
	}

	public static void showRenameForm(Object entity) {
		ListScreen2 screen = new ListScreen2("Rename", 13);
		// The old-name field is disabled and only shows the current name. It is filled for
		// ChatRoom2 and FriendGroup entities and left unset for any other type.
		TextFieldItem oldNameField = new TextFieldItem("Old Name:", 20, null, AppCommandHandler.getInstance());
		oldNameField.setLabelVisible(true);
		oldNameField.setEnabled(false);
		TextFieldItem newNameField = new TextFieldItem("New Name:", 20, null, AppCommandHandler.getInstance());
		newNameField.setLabelVisible(true);
		newNameField.setKeepWhitespace(false);
		if (entity instanceof ChatRoom2) {
			oldNameField.setText(((ChatRoom2)entity).getDisplayName());
		} else if (entity instanceof FriendGroup) {
			oldNameField.setText(((FriendGroup)entity).getName());
		}
		newNameField.setText("");
		screen.appendItem(oldNameField);
		screen.addItemWithLabel(newNameField, "New Name:");
		screen.appendItem(new TextButton("Rename", AppCommandHandler.getInstance()));
		// The fields and the Rename button all report to AppCommandHandler; the entity to rename
		// travels with the screen under the "renameEntity" property.
		screen.setProperty("renameEntity", entity);
		screen.setParentScreen(currentForm);
		screen.showScreen();
	}

	public void shutdown() {
		if (Ads.loadingScreen != null) {
			Ads.loadingScreen.stopSpinner();
			Ads.loadingScreen.releaseResources();
		}
		ServerConnection.getInstance().connectNext();
	}

	private void autoLogin() {
		// All three conditions must hold, so a call from onResume does nothing until forceLogin or
		// cancelLogin has set stopped. releaseResources also nulls Ads.loadingScreen, so later
		// null checks skip it.
		if (ServerConnection.getInstance().isConnected() && ServerConnection.getInstance().isStarted() && this.isStopped()) {
			this.showStartScreen();
			if (loadingScreen != null) {
				loadingScreen.stopSpinner();
				loadingScreen.releaseResources();
			}
		}
	}

	public void forceLogin() {
		if (this.isStopped()) {
			return;
		}
		this.stopped = true;
		this.autoLogin();
	}

	public void cancelLogin() {
		if (this.isStopped()) {
			return;
		}
		this.stopped = true;
		// The loading screen is released before the next screen is chosen. If the login screen is
		// current, the method returns there and syncAll is not called.
		loadingScreen.releaseResources();
		if (AppServices.getScreen().getCurrentScreen() instanceof LoginScreen) {
			return;
		}
		// A false result means no push target was shown, so the chats list is opened instead.
		if (!Ads.handleCommand()) {
			Ads.listScreen.showScreen();
		}
		ServerConnection.getInstance().syncAll();
	}

	public static boolean handleCommand() {
		// The push contact is cleared right after it is read, so each push target is handled only
		// once.
		String contact = DeviceInfo.getPushContact();
		DeviceInfo.clearPushContact();
		if (StringUtil.isEmpty(contact)) {
			return false;
		}
		if ("showcontactlist".equals(contact)) {
			Ads.contactsForm.showScreen();
			return true;
		}
		// A contact that does not end with getDomain() returns false without showing anything. A
		// matching contact with no known ChatRoom2 falls back to the chats list.
		if (!contact.endsWith(Ads.getDomain())) {
			return false;
		}
		ChatRoom2 chatRoom = ContactEntry.getContact(contact);
		if (chatRoom == null) {
			Ads.listScreen.showScreen();
			return true;
		}
		chatRoom.getScreen().showScreen();
		Ads.contactsForm.setReturnedFromChat(true);
		return true;
	}

	public static DateItem getEntity(String name) {
		if (entities == null) {
			return null;
		}
		// Returns null for an unknown name; registerEntity replaces an earlier item with the same
		// name.
		return (DateItem)entities.get(name);
	}

	public static void registerEntity(DateItem dateItem) {
		if (entities == null) {
			entities = new Hashtable();
		}
		entities.put(dateItem.getName(), dateItem);
	}

	public static boolean isConnected() {
		return instance.connected;
	}

	public static void setConnected(boolean connected) {
		instance.connected = connected;
	}

	public void finishSession() {
		// Requests a new ID range only when the current one is empty.
		if (DeviceInfo.isIdRangeEmpty()) {
			ServerConnection.getInstance().sendM2gir();
		}
		ListScreen.rebuildAllViews();
		ConversationStore.getInstance().collectRoomIds();
		// Java precedence groups this as (not paused and not online) or progress screen showing.
		// Setting paused true stops the first case from repeating on later calls.
		if (!ServerConnection.getInstance().isPaused() && !this.online || AppServices.getScreen().getCurrentScreen() instanceof ProgressScreen) {
			ServerConnection.getInstance().setPaused(true);
			Ads.listScreen.showScreen();
			DeviceInfo.refreshGroups();
		}
		MessageCache.flushPending();
	}

	public static String getDomain() {
		if (emailDomain == null) {
			// Used while setDomain has not been called or was given null.
			return "@chatly.example";
		}
		return emailDomain;
	}

	public static void setDomain(String domain) {
		Ads.emailDomain = domain;
	}

	public boolean isStopped() {
		return this.stopped;
	}

	public static void setActive(boolean isActive) {
		active = isActive;
	}

	public static boolean isActive() {
		return active;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public static boolean isSuspended() {
		return suspended;
	}

	public static void resume() {
		suspended = false;
		// Clears the suspended state set by event 82, then wakes the main screen loop through
		// notifyMain.
		AppServices.getScreen().notifyMain();
	}

}
