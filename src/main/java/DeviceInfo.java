public final class DeviceInfo implements ImageListener, ContactSource, MediaInfo {
  // Persistent cache for user settings and session data
    private static PersistentCache store;
  // Singleton instance
  private static DeviceInfo instance;
  // Current stage flag
  private static int stage;
  // Show pics setting state
    private static int showPicsState;
  // Current status code
  private static char statusCode;
  // Away flag
  private static boolean awayFlag;
  private static boolean fullPlayerFlag;
  // Cleared with the session, never read
  private static boolean unusedFlag;
  // Alert flags
  private static boolean[] alertFlags;
  // Cached username
  private static String username;
  // Cached password
  private static String password;
  // Cached profile image
  private static PixelImage profileImage;
  // Cached room name
  private static String roomName;
  // Session string pairs
    private static StringPair[] sessionSlots;

  static {
    store = PersistentCache.getInstance("userstore", true, true);
    stage = -1;
    showPicsState = -1;
    statusCode = 'A';
    awayFlag = false;
    alertFlags = new boolean[10];
  }

  private DeviceInfo() {
  }

    public static String getEnteredMobileNumber() {
        return store.getString("uemn");
    }

    public static void setEnteredMobileNumber(final String s) {
        store.setString("uemn", s);
    }

    public static void setMobileNumber(final String s) {
        store.setString("mn", s);
    }

    public static String getMobileNumber() {
        return store.getString("mn");
    }

    public static String getStoredUsername() {
        return store.getString("uname");
    }

    public static void setUsername(final String s) {
        DeviceInfo.username = s.toLowerCase();
    }

    public static void saveUsername() {
        if (DeviceInfo.username != null) {
            store.setString("uname", DeviceInfo.username);
        }
    }

    public static String getUsername() {
        if (DeviceInfo.username == null) {
            if (AppServices.getPlatform().hasPresetLogin()) {
                DeviceInfo.username = StringUtil.decodeString(AppServices.getAppProperty("u")).toLowerCase();
            }
            else {
                final String stored = store.getString("uname");
                if (stored != null) {
                    DeviceInfo.username = stored.toLowerCase();
                }
            }
        }
        return DeviceInfo.username;
    }

    public static void setPassword(final String s) {
        DeviceInfo.password = s.toLowerCase();
    }

    public static void savePasswordEncrypted() {
        final String password = getPassword();
        store.setString("paswdenc", StringUtil.encrypt(password));
    }

    public static String getPassword() {
        if (DeviceInfo.password == null) {
            if (AppServices.getPlatform().hasPresetLogin()) {
                DeviceInfo.password = StringUtil.decodeString(AppServices.getAppProperty("p"));
            }
            else {
                DeviceInfo.password = StringUtil.decrypt(store.getString("paswdenc"));
            }
        }
        return DeviceInfo.password;
    }

    public static String getEncryptedPassword() {
        return store.getString("paswdenc");
    }

    public static String hashPassword(final byte[] array) {
        final String password = getPassword();
        if (password == null) {
            return null;
        }
        return String.valueOf(StringUtil.toChars(Crypto.digest(password.toLowerCase().getBytes(), array)));
    }

    public static void setCountryCode(final String s) {
        store.setString("cc", s);
    }

    public static String getChatCode() {
        if (AppServices.getPlatform().hasPresetLogin()) {
            return AppServices.getAppProperty("c");
        }
        return store.getStringOrPut("cc", Settings.getCc());
    }

    public static String getLanguage() {
        return "en";
    }

    public static String getDisplayName() {
        return getUsername() + Ads.getDomain();
    }

    public static String getTextColorCode() {
        if (getTextColor() == 0) {
            return "";
        }
        return "`" + getTextColor();
    }

    public static void setTextColor(final int n) {
        store.setInt("txtcolor", n);
    }

    public static int getTextColor() {
        return store.getIntOrPut("txtcolor", 0);
    }

    public static void save() {
        store.setString("alert", encodeFlags(DeviceInfo.alertFlags));
        ListScreen2.shortcutNames[ListScreen2.shortcutNames.length - 1] = (isMuted() ? "Sound On" : "Sound Off");
    }

    public static void loadAlertSettings() {
        final String[] split = StringUtil.split(store.getString("alert"), '|');
        if (split == null || split.length != DeviceInfo.alertFlags.length) {
            if (split == null || split.length != DeviceInfo.alertFlags.length - 1) {
                for (int i = 0; i < DeviceInfo.alertFlags.length; ++i) {
                    DeviceInfo.alertFlags[i] = true;
                }
                DeviceInfo.alertFlags[4] = false;
                DeviceInfo.alertFlags[0] = false;
                DeviceInfo.alertFlags[2] = false;
                DeviceInfo.alertFlags[9] = false;
            }
            else {
                decodeFlags(DeviceInfo.alertFlags, split);
            }
        }
        else {
            decodeFlags(DeviceInfo.alertFlags, split);
        }
        ThemeManager.selectSize(getFontSize());
    }

    private static String encodeFlags(final boolean[] array) {
        String result = "";
        for (int i = 0; i < array.length; ++i) {
            result = result + StringUtil.booleanToString(array[i]) + "|";
        }
        return result.substring(0, result.length() - 1);
    }

    private static void decodeFlags(final boolean[] array, final String[] array2) {
        if (array2.length == array.length - 1) {
            for (int i = 0; i < array.length - 1; ++i) {
                array[i] = StringUtil.toBoolean(array2[i]);
            }
        }
        else {
            for (int j = 0; j < array.length; ++j) {
                array[j] = StringUtil.toBoolean(array2[j]);
            }
        }
    }

    public static void setFontSize(final int n) {
        store.setInt("fontsize", n);
    }

    public static int getFontSize() {
        return store.getIntOrPut("fontsize", (AppServices.getPlatform().isLandscape()) ? 0 : 1);
    }

    public static int getStarProgress() {
        return (int) (getCreditsSpent() * 100L / getNextLevel());
    }

    public static boolean isShowPics() {
        if (DeviceInfo.showPicsState == -1) {
            DeviceInfo.showPicsState = (store.getBooleanOrPut("showpics", true) ? 1 : 0);
        }
        return DeviceInfo.showPicsState == 1;
    }

    public static void setShowPics(final boolean b) {
        if (isShowPics() == b) {
            return;
        }
        store.setBoolean("showpics", b);
        DeviceInfo.showPicsState = (b ? 1 : 0);
        ThumbnailCache.getInstance().clearAll();
        ContactEntry.refreshAll();
        AppServices.getScreen().notifyMain();
    }

    public static void setFullName(final String s) {
        store.setString("fullname", s);
        if (Ads.menu != null) {
            Ads.menu.refreshTitle();
        }
    }

    public static void setStatusMessage(final String s) {
        store.setString("statusmsg", s);
    }

    public static void setGender(final String s) {
        store.setString("sex", s);
    }

    public static void setVerified(final boolean b) {
        store.setBoolean("verified", b);
    }

    public static void setAge(final String s) {
        store.setString("age", s);
    }

    public static void setLocation(final String s) {
        store.setString("loc", s);
    }

    public static void setCredits(final int n) {
        store.setInt("credits", n);
    }

    public static void setRelation(final int n) {
        store.setInt("relation", n);
    }

    public static void setCreditsSpent(final int n) {
        store.setInt("credspent", n);
    }

    public static int getNextLevel() {
        return store.getIntOrPut("nextlvl", -1);
    }

    public static int getCreditsSpent() {
        return store.getIntOrPut("credspent", -1);
    }

    public static long getProfileImageId() {
        return store.getLongOrPut("profimageid", 0L);
    }

    public long getTimestamp() {
        return getProfileImageId();
    }

    public static void setNextLevel(final int n) {
        store.setInt("nextlvl", n);
    }

    public static void setStarLevel(final int n) {
        store.setInt("starlvl", n);
    }

    public static void setLookFor(final int n) {
        store.setInt("lookfor", n);
    }

    public static String getRoomName() {
        return store.getString("roomname");
    }

    public static void setRoomName(final String s) {
        store.setString("roomname", s);
    }

    public static void setRoomNameCache(final String roomName) {
        DeviceInfo.roomName = roomName;
    }

    public static String getRoomNameCache() {
        return DeviceInfo.roomName;
    }

    public static int getStarLevel() {
        return store.getIntOrPut("starlvl", -1);
    }

    public static int getGoCredits() {
        return store.getIntOrPut("credits", 0);
    }

    public static int getRelationship() {
        return store.getIntOrPut("relation", 0);
    }

    public static int getLookingFor() {
        return store.getIntOrPut("lookfor", 0);
    }

    public static String getLocation() {
        return store.getString("loc");
    }

    public static String getGender() {
        return store.getString("sex");
    }

    public static boolean isVerified() {
        return store.getBooleanOrPut("verified", false);
    }

    public static String getFullName() {
        return store.getString("fullname");
    }

    public static String getStatusMessage() {
        return store.getString("statusmsg");
    }

    public static String getAge() {
        return store.getString("age");
    }

    public static void setModerator(final boolean b) {
        store.setBoolean("mod", b);
    }

    public static boolean isModerator() {
        return store.getBooleanOrPut("mod", false);
    }

    public static boolean isGroupOpen(final String s) {
        final String groups = store.getString("grp");
        if (groups == null) {
            return true;
        }
        final String[] split = StringUtil.split(groups, '\u0001');
        for (int i = 0; i < split.length; ++i) {
            if (split[i].equals(s)) {
                return false;
            }
        }
        return true;
    }

    public static void refreshGroups() {
        if (StringUtil.isEmpty(store.getString("grp"))) {
            saveGroups();
        }
    }

    public static void saveGroups() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < FriendGroup.size(); ++i) {
            final FriendGroup group = FriendGroup.getGroup(i);
            if (!group.isOpen()) {
                sb.append(group.getName()).append('\u0001');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        store.setString("grp", sb.toString());
    }

    public static boolean hasProfileData() {
        final StringBuffer sb = new StringBuffer();
        sb.append((getFullName() == null) ? "" : getFullName());
        sb.append((getGender() == null) ? "" : getGender());
        sb.append((getAge() == null) ? "" : getAge());
        sb.append((getLocation() == null) ? "" : getLocation());
        return sb.length() != 0;
    }

    public static void setStageField(final int n) {
        stage = n;
    }

    public static void setStage(final int n) {
        stage = n;
        DeviceInfo.store.setInt("stage", n);
    }

    public static int getStage() {
        if (AppServices.getPlatform().hasPresetLogin()) {
            stage = 4;
        }
        else if (stage == -1) {
            stage = store.getIntOrPut("stage", 0);
        }
        return stage;
    }

    public static void setIdle(final boolean b) {
        if (!b) {
            StatusTicker.resetIdle();
        }
        if (DeviceInfo.awayFlag == b) {
            return;
        }
        DeviceInfo.awayFlag = b;
        if (DeviceInfo.awayFlag) {
            setStatus('B', true);
        }
        else {
            setStatus('A', true);
        }
    }

    public static void setStatus(final char statusCode, final boolean b) {
        DeviceInfo.statusCode = statusCode;
        ProfileScreen.refreshIfShown();
        AppServices.getScreen().notifyMain();
        if (b) {
            ServerConnection.getInstance().sendPresence();
        }
    }

    public static char getStatus() {
        if (!ServerConnection.getInstance().isActive()) {
            return 'X';
        }
        return DeviceInfo.statusCode;
    }

    public static byte[] getChallenge() {
        return store.getBytes2("challenge");
    }

    public static void setChallenge(final String s) {
        store.setBytes("challenge", StringUtil.decode(s));
    }

    public static void saveLastVersion(final String s, final String s2, final String s3) {
        store.setString("lvcv", s);
        store.setString("lvcuu", s2);
        store.setString("lvcwn", s3);
    }

    public static String getLastVersion() {
        return store.getStringOrPut("lvcv", null);
    }

    public static String[] getLastVersionInfo() {
        final String version = store.getStringOrPut("lvcv", null);
        final String updateUrl = store.getStringOrPut("lvcuu", null);
        final String whatsNew = store.getStringOrPut("lvcwn", null);
        return new String[]{version, updateUrl, whatsNew};
    }

    public static void clearSession() {
        store.reset();
        DeviceInfo.statusCode = 'A';
        DeviceInfo.unusedFlag = false;
        DeviceInfo.profileImage = null;
        DeviceInfo.alertFlags = new boolean[10];
        DeviceInfo.showPicsState = -1;
        DeviceInfo.password = null;
        DeviceInfo.username = null;
        DeviceInfo.stage = -1;
        loadAlertSettings();
    }

    public static void setUnseenContacts(final boolean b) {
        if (hasUnseenContacts() == b) {
            return;
        }
        store.setBoolean("unseencontacts", b);
        AppServices.getScreen().sendCommand(1);
    }

    public static boolean hasUnseenContacts() {
        return store.getBooleanOrPut("unseencontacts", false);
    }

    public static String loadStoredRooms() {
        final String rooms = store.getString("activerooms");
        if (rooms == null) {
            return null;
        }
        return rooms;
    }

    public static void storeRooms(final StringBuffer sb) {
        if (sb == null) {
            store.delete("activerooms");
            return;
        }
        store.setString("activerooms", sb.toString());
    }

    public static int getVolume() {
        if (AudioPlayer.disabled) {
            return 0;
        }
        return store.getIntOrPut("vol", 66);
    }

    public static void setVolume(final int n) {
        if (AudioPlayer.disabled) {
            return;
        }
        store.setInt("vol", n);
    }

    public static void toggleSound() {
        if (AudioPlayer.disabled) {
            return;
        }
        store.setBoolean("muted", !store.getBooleanOrPut("muted", false));
    }

    public static boolean isAlertEnabled(final int n) {
        return DeviceInfo.alertFlags[n];
    }

    public static void setAlertEnabled(final int n, final boolean b) {
        DeviceInfo.alertFlags[n] = b;
    }

    public static void setMute(final boolean b) {
        if (AudioPlayer.disabled) {
            return;
        }
        store.setBoolean("muted", b);
        AppServices.getScreen().getCurrentScreen().requestTitleRedraw();
    }

    public static boolean isMuted() {
        return !AudioPlayer.disabled && store.getBooleanOrPut("muted", false);
    }

    public static DeviceInfo getInstance() {
        if (DeviceInfo.instance == null) {
            DeviceInfo.instance = new DeviceInfo();
        }
        return DeviceInfo.instance;
    }

    public String getTitle2() {
        return getFullName();
    }

    public String getSubtitle() {
        return getStatusLabel();
    }

    public PixelImage getImage() {
        if (!isShowPics()) {
            return null;
        }
        if (DeviceInfo.profileImage != null) {
            return DeviceInfo.profileImage;
        }
        final byte[] bytes = DeviceInfo.store.getBytes2("profimage");
        if (bytes != null) {
            return DeviceInfo.profileImage = AppServices.decodeImage(bytes);
        }
        return ThumbnailCache.getInstance().getThumb(this.getTimestamp(), this);
    }

    public static void setProfileImageId(final long n) {
        if (getProfileImageId() == n) {
            return;
        }
        DeviceInfo.store.setLong("profimageid", n);
        DeviceInfo.store.setBytes("profimage", null);
        DeviceInfo.profileImage = null;
    }

    public void onLoaded(final long n, final char c, final PixelImage profileImage) {
        if (n != this.getTimestamp()) {
            return;
        }
        if (c == 'T') {
            DeviceInfo.profileImage = profileImage;
            DeviceInfo.store.setBytes("profimage", profileImage.toBytes());
            ProfileScreen.refreshIfShown();
            PhotoAlbumForm.refreshIfCurrent();
        }
        else if (c == 'M') {
            PhotoViewer.refreshCurrent();
        }
    }

    public void onProgress(final long n, final short n2, final short n3) {
    }

    public void onDataHeader(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }

    public void onDataBlock(final String s, final int n) {
    }

    public void onDataLoaded(final String s, final PixelImage pixelImage) {
    }

    public boolean isCacheEnabled() {
        return false;
    }

    public int getX() {
        return -1;
    }

    public boolean isCachePersistent() {
        return false;
    }

    public int getIndex() {
        return this.computeStatusIcon();
    }

    public int computeStatusIcon() {
        if (ServerConnection.getInstance().isActive()) {
            switch (DeviceInfo.statusCode) {
                case 65: {
                    return 30;
                }
                case 66: {
                    return 36;
                }
                case 88: {
                    return 4030;
                }
                default: {}
            }
        }
        switch (ServerConnection.getInstance().getConnectionState()) {
            case 1:
            case 2: {
                return 31;
            }
            case 4: {
                return 6;
            }
            default: {
                return 12;
            }
        }
    }

    public int getY() {
        return StringUtil.getStarIconId(getStarLevel());
    }

    public static String getStatusLabel() {
        if (ServerConnection.getInstance().isActive()) {
            switch (DeviceInfo.statusCode) {
                case 65: {
                    return "Online";
                }
                case 66: {
                    return "Away";
                }
                case 88: {
                    return "Appearing Offline";
                }
                default: {}
            }
        }
        switch (ServerConnection.getInstance().getConnectionState()) {
            case 1:
            case 2: {
                return "Connecting";
            }
            case 4: {
                return "Cannot connect";
            }
            default: {
                return "Cannot connect";
            }
        }
    }

    public static void setShowOfflineFriends(final boolean b) {
        store.setBoolean("showofflfrnds", b);
    }

    public static boolean isShowOfflineFriends() {
        return store.getBooleanOrPut("showofflfrnds", false);
    }

    public static int getSourcePort() {
        return store.getIntOrPut("srcp", 0);
    }

    public static void setSourcePort(final int n) {
        store.setInt("srcp", n);
    }

    public static void setLowId(final long n) {
        store.setLong("lowid", n);
    }

    public static void setHighId(final long n) {
        store.setLong("highid", n);
    }

    public static void clearPushContact() {
        store.delete("pushcontact");
    }

    public static String getPushContact() {
        return store.getString("pushcontact");
    }

    public static void resetIdRange() {
        store.setLong("lowid", -1L);
        store.setLong("highid", -1L);
    }

    private static long getLowId() {
        return store.getLongOrPut("lowid", -1L);
    }

    private static long getHighId() {
        return store.getLongOrPut("highid", -1L);
    }

    public static long nextId() {
        final long lowId = getLowId();
        final long highId = getHighId();
        if (lowId == -1L || highId == -1L || lowId > highId) {
            return -1L;
        }
        store.setLong("lowid", lowId + 1L);
        if (lowId + 1L >= highId) {
            resetIdRange();
            ServerConnection.getInstance().sendM2gir();
        }
        return lowId;
    }

    public static boolean isIdRangeEmpty() {
        return getLowId() == -1L || getHighId() == -1L;
    }

    public static void resetAll() {
        FriendRequest.allRequests.removeAllElements();
        MessageCache.clearAll();
        ConversationStore.getInstance().persistChats();
        EmoticonStore.getInstance().flush();
        ProfileStore.clear();
        EmoticonCache.getInstance().clearAll();
        TableCache.getInstance().clearAll();
        clearSession();
        RosterStore.clear();
        FastlaneStore.clear();
    }

    public static void setStyleId(final long n) {
        store.setLong("styleid", n);
    }

    public static long getStyleId() {
        return store.getLongOrPut("styleid", -1L);
    }

    /**
     * MPG sends the gender as the index of its choice: 0 Female, 1 Male.
     */
    public static void setGender(final int n) {
        setGender(n == 1 ? "Male" : "Female");
    }

    public static void setServices(final int n) {
        store.setInt("services", n);
    }

    public static void setServiceInfo(final String s) {
        store.setString("serviceinfo", s);
    }

    public static void setAdsEnabled(final boolean b) {
        store.setBoolean("ads", b);
    }

    public static boolean isAdsEnabled() {
        return store.getBooleanOrPut("ads", false);
    }

    public static void setAdsPeriod(final int n) {
        store.setInt("adsperiod", n);
    }

    public static void setSponsorEnabled(final boolean b) {
        store.setBoolean("sponsor", b);
    }

    public static void setMobileOnline(final boolean b) {
        store.setBoolean("mobileonline", b);
    }

    public static void setPrestartImageDate(final long n) {
        store.setLong("prestartdate", n);
    }

    public static void setChatRoomNotification(final String s) {
        store.setString("roomsnotice", s);
    }

    public static boolean isRelayMode() {
        return store.getBooleanOrPut("relay", false);
    }

    public static boolean isRoomMergeDisabled() {
        return store.getBooleanOrPut("nomerge", false);
    }

    public static int getRoomsHintCount() {
        return store.getIntOrPut("roomshint", 0);
    }

    public static void setRoomsHintCount(final int n) {
        store.setInt("roomshint", n);
    }

    /**
     * Raised by a friend request while the chats are not on screen; showing them clears it.
     */
    public static void setAlert(final boolean b) {
        if (hasPendingAlert() == b) {
            return;
        }
        store.setBoolean("pendingalert", b);
        AppServices.getScreen().sendCommand(1);
    }

    public static boolean hasPendingAlert() {
        return store.getBooleanOrPut("pendingalert", false);
    }

    // Index 3 of the alert settings is "New Share".
    public static boolean isPhotoAlertEnabled() {
        return isAlertEnabled(3);
    }

    // Own activity seen by the server ends the idle state.
    public static void markActive() {
        setIdle(false);
    }

    public static void clearLegacyStores() {
        migrateBytesKey("challenge");
        migrateKey("alert");
        migrateKey("vol");
        migrateKey("cc");
        migrateKey("grp");
        migrateKey("stage");
        migrateKey("pass");
        migrateKey("paswdenc");
        migrateKey("uname");
        migrateKey("mn");
        migrateKey("uemn");
    }

    // Moves a key from the general settings store into the user store
    private static void migrateKey(final String s) {
        final PersistentCache store = Settings.getStore();
        final String value = store.getString(s);
        if (value != null) {
            if (s.equals("pass")) {
                DeviceInfo.store.setString("paswdenc", StringUtil.encrypt(value));
                store.delete(s);
                return;
            }
            if (s.equals("alert")) {
                store.delete(s);
                return;
            }
            DeviceInfo.store.setString(s, value);
        }
        store.delete(s);
    }

    private static void migrateBytesKey(final String s) {
        final PersistentCache store = Settings.getStore();
        final byte[] bytes = store.getBytes2(s);
        if (bytes != null) {
            DeviceInfo.store.setBytes(s, bytes);
        }
        store.delete(s);
    }

    public void allocateSlots(final int n) {
        DeviceInfo.sessionSlots = new StringPair[n];
        for (int i = 0; i < DeviceInfo.sessionSlots.length; ++i) {
            DeviceInfo.sessionSlots[i] = StringPair.NONE;
        }
    }

    public void setSlot(final int n, final StringPair stringPair) {
        DeviceInfo.sessionSlots[n] = stringPair;
    }

    public static void clearSlot(final int n) {
        DeviceInfo.sessionSlots[n] = StringPair.NONE;
    }

    public StringPair getEntry(final int n) {
        if (DeviceInfo.sessionSlots == null) {
            return null;
        }
        return DeviceInfo.sessionSlots[n];
    }

    public int getSize2() {
        if (DeviceInfo.sessionSlots == null) {
            return 0;
        }
        return DeviceInfo.sessionSlots.length;
    }

    public boolean isLoaded() {
        return DeviceInfo.sessionSlots != null;
    }

    public void refresh2() {
        ServerConnection.getInstance().sendPaig(getUsername());
    }

    public static boolean isFullPlayerFlag() {
        return DeviceInfo.fullPlayerFlag;
    }

    public static void setPaused(final boolean fullPlayerFlag) {
        if (DeviceInfo.fullPlayerFlag == fullPlayerFlag) {
            return;
        }
        DeviceInfo.fullPlayerFlag = fullPlayerFlag;
        if (DeviceInfo.fullPlayerFlag) {
            ServerConnection.getInstance().sendPresenceIdle();
        }
        else {
            ServerConnection.getInstance().sendPresenceActive();
        }
    }
}
