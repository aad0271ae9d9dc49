/**
 * Routes text commands split into fields, and binary packets, to the client subsystems. Command
 * names are matched exactly and are case-sensitive.
 */
public class CommandDispatcher {

    /**
     * Set only by CFR and GCSB. GCSN, GCSL and GCSE carry no key of their own and act on the menu
     * named by the most recent CFR or GCSB, so those commands depend on arrival order.
     */
    private String currentKey;

    private static CommandDispatcher instance;
    /**
     * Created on first call and reused afterwards; there is no locking around the check.
     */
    public static CommandDispatcher getInstance() {
        if (instance == null) instance = new CommandDispatcher();
        return instance;
    }

    /**
     * parts[0] is the command name and the rest are its fields by position. Most branches index
     * fields without checking the count, so a short packet throws out of this method. An unknown
     * command does nothing.
     */
    public void dispatch(String[] parts) {
        String command = parts[0];

        if (command.equals("M") || command.equals("OMT")) {
            handleMessage(parts);
        }

        else if (command.equals("RRE")) {
            ContactEntry.addChatIfAbsent(parts[1].toLowerCase(), parts[2].trim(), parts[3], parts[4], Long.parseLong(parts[5]));
        }

        else if (command.equals("GWRE")) {
            ServerConnection.getInstance().queueNewContact(parts);
        }

        else if (command.equals("P")) {
            char action = parts[1].charAt(0);
            switch(action) {
                case 'D':
                case 'I':
                case 'R':
                    ServerConnection.getInstance().queueContactUpdate(parts);
                    break;
                case 'A':
                case 'B':
                case 'U':
                case 'X':
                    // For these letters, a packet with only the action field sets the device's own
                    // status. Any extra field turns it into a contact update. Letters not listed
                    // are ignored, and an empty parts[1] throws.
                    if (parts.length == 2) {
                        DeviceInfo.setStatus(action, false);
                    } else ServerConnection.getInstance().queueContactUpdate(parts);
            }
        } // P

        else if (command.equals("GWP")) {
            ServerConnection.getInstance().queueContactRefresh(parts);
        }

        else if (command.equals("GWPS")) {
            ServerConnection.getInstance().queueContactRefresh(parts);
        }

        else if (command.equals("MTS")) {
            ContactEntry.getContact(parts[1]).setSelected(true);
        }

        else if (command.equals("MTC")) {
            ContactEntry.getContact(parts[1]).setSelected(false);
        }

        else if (command.equals("SM")) {
            ChatRoom2 chat = ContactEntry.getContact(parts[1] + Ads.getDomain());
            if (chat != null)
                chat.getScreen().getMessageBox().setText(parts[2], 0);
        }

        else if (command.equals("CTID")) {
            // A client id is stored only when the flag is false. Storing it before startSession
            // means the session starts with the new id.
            if (!StringUtil.toBoolean(parts[1])) {
                Settings.setClientId(Long.parseLong(parts[2]));
            }
            ServerConnection.getInstance().startSession();
        }

        else if (command.equals("LES")) {
            int status = Integer.parseInt(parts[1]);
            int offlineReason = Integer.parseInt(parts[2]);
            Settings.setGosLes(status);
            // Any non-zero reason becomes true; only 0 clears the flag.
            Settings.setLes(offlineReason != 0);
        }

        else if (command.equals("0L")) {
            ServerConnection.getInstance().goOnline();
        }

        else if (command.equals("MO")) {
            DeviceInfo.setMobileOnline(true);
        }

        else if (command.equals("NR")) {
            // Resolution changes are ignored while the app is in the background, and the packet is
            // not kept for later.
            if (AppServices.getPlatform().isInBackground()) {
                return;
            }
            int[] playlandRes = StringUtil.toIntArray(parts[1]);
            AppServices.getScreen().setSize(playlandRes[0], playlandRes[1], true, true);
        }

        else if (command.equals("NTR")) {
            ThemeManager.setAvatarSize(StringUtil.toIntArray(parts[1])[0]);
        }

        else if (command.equals("NS")) {
            // Cursor and key settings are ignored in the background. Otherwise they are applied to
            // DisplayBase and then saved from those same fields.
            if (AppServices.getPlatform().isInBackground()) {
                return;
            }
            int xCursorSens = Integer.parseInt(parts[1]);
            int yCursorSens = Integer.parseInt(parts[2]);
            int upKeyCode = 0;
            // The literal text "null" means no key is given, and 0 is stored.
            if (!parts[3].equals("null")) {
                upKeyCode = Integer.parseInt(parts[3]);
            }
            DisplayBase.cursorWidth = xCursorSens;
            DisplayBase.cursorHeight = yCursorSens;
            DisplayBase.upKeyCode = upKeyCode;
            Settings.setSk1(DisplayBase.cursorWidth);
            Settings.setSk2(DisplayBase.cursorHeight);
            Settings.setSkb(DisplayBase.upKeyCode);
        }

        else if (command.equals("V")) { // send version info
            String userId = DeviceInfo.getUsername();
            String platformName = AppServices.getPlatform().getPlatformName();
            String storeName = Settings.getStoreFreeSize();
            String platform = System.getProperty("microedition.platform");
            String phoneModel = System.getProperty("device.model");
            String phoneOS = System.getProperty("device.firmware");
            String appVersion = Settings.getVersionString();
            String screenArea = DisplayBase2.screenWidth + "x" + DisplayBase2.screenHeight;
            // Usable height is the screen minus the top and bottom bars. Example: a 240x320 screen
            // with bars of 20 and 30 reports "240x270".
            String screenUsable = DisplayBase2.screenWidth + "x" + (DisplayBase2.screenHeight - ThemeManager.getTopBar().getHeight() - ThemeManager.getBottomBar().getHeight());
            String navHeight = String.valueOf(ThemeManager.navBar.getHeight());
            String headerHeight = String.valueOf(ThemeManager.headerBar.getHeight());
            String footerHeight = String.valueOf(ThemeManager.footerBar.getHeight());
            String modelSearchTerm = Settings.getServerName();

            String inputMode = String.valueOf('S');
            String xCursor = String.valueOf(DisplayBase.cursorWidth);
            String yCursor = String.valueOf(DisplayBase.cursorHeight);
            String upKey = String.valueOf(DisplayBase.upKeyCode);
            // Only Integer.MIN_VALUE is sent as the text "null". NS stores 0 when it receives
            // "null".
            if (DisplayBase.upKeyCode == Integer.MIN_VALUE) upKey = "null";

            String colorCount = String.valueOf(AppServices.getScreen().numColors());
            String alphaLevels = String.valueOf(AppServices.getScreen().numAlphaLevels());

            String totalMemory = String.valueOf(Runtime.getRuntime().totalMemory());
            String freeMemory = String.valueOf(Runtime.getRuntime().freeMemory());

            String cdmaDevice = StringUtil.toText(AppServices.getPlatform().getCdmaDevice());
            String imei = StringUtil.toText(AppServices.getPlatform().getImei());
            String imsi = StringUtil.toText(AppServices.getPlatform().getImsi());
            String carrierBundleID = StringUtil.toText(AppServices.getPlatform().getCarrierBundleId());
            String carrierBundleVersion = StringUtil.toText(AppServices.getPlatform().getCarrierBundleVersion());
            String deviceType = StringUtil.toText(AppServices.getPlatform().getDeviceType());
            String clientID = StringUtil.toText(AppServices.getPlatform().getClientId());
            String appID = StringUtil.toText(AppServices.getPlatform().getAppId());

            // The receiver reads these values by position, so the order of this array is the wire
            // format. Add or move entries only together with the reading side.
            final String[] data = new String[] {
                userId, platformName, storeName, platform, phoneModel,
                phoneOS, appVersion, screenArea, screenUsable,
                navHeight, headerHeight, footerHeight, modelSearchTerm, inputMode,
                xCursor, yCursor, upKey, colorCount, alphaLevels, totalMemory, freeMemory,
                cdmaDevice, imei, imsi, carrierBundleID, carrierBundleVersion, deviceType, clientID, appID
            };

            ServerConnection.getInstance().sendV(data);
        } // V

        else if (command.equals("CONA")) {
            HistoryStack.setEnabled(false);
        } // CONA

        else if (command.equals("COO")) {
            HistoryStack.push(new GetterItem((byte) 1, parts[1], 13, parts[2], parts[3], parts[4]));
        } // COO

        else if (command.equals("COT")) {
            HistoryStack.push(new GetterItem((byte) 2, parts[1], 13, parts[2], parts[3], null));
        } // COT

        else if (command.equals("I")) { // information message
            Settings.playAlert(5, -1);
            ListScreen2.showMessage(parts[1], parts[2]);
        } // I

        else if (command.equals("RAAR")) {
            ListScreen2.showTimedMessage(parts[3], parts[4], 27);
        } // RAAR

        else if (command.equals("IC")) {
            final String iName = parts[1];
            final String title = parts[2];
            final String text = parts[3];
            final String message = parts[4];
            final String homeUrl = parts[5];
            IcrConfirmHandler confirmhandler = new IcrConfirmHandler(this, iName, homeUrl, message);
            ListScreen2.showDialog(new NavigationForm(confirmhandler, title, text));
        } // IC

        else if (command.equals("SMSR")) {
            String phoneNumber = parts[1];
            String msgText = parts[2];
            String message = parts[3];
            ServerConnection.getInstance().sendSmsRr(phoneNumber, AppServices.sendSms(phoneNumber, StringUtil.format(msgText, message)));
        } // SMSR

        else if (command.equals("SMSICR")) {
            final String smsMessage = parts[1];
            final String waitTime = parts[2];
            final String user = parts[3];
            final String title = parts[4];
            final String text = parts[5];
            final String homeUrl = parts[6];
            final String to = parts[7];
            ActionConfirmHandler confirmhandler = new ActionConfirmHandler(this, smsMessage, waitTime, user, to, homeUrl);
            ListScreen2.showDialog(new NavigationForm(confirmhandler, title, text));
        } // SMSICR

        else if (command.equals("LDN")) {
            // The domain is stored with a leading "@" so it can be appended directly. Example:
            // "example.com" becomes "@example.com", which SM and the binary contact packets add to
            // bare names.
            Ads.setDomain("@" + parts[1]);
        } // LDN

        else if (command.equals("IPR")) {
            Settings.setSockRmsAddr(parts[1]);
            // The fixed port is appended to the host and the result is put first in the server
            // list. Example: "host" becomes "host:6595". The state change follows so that it acts
            // on the updated list.
            ServerConnection.getInstance().prependServer(parts[1] + ":6595");
            ServerConnection.getInstance().setState(1);
        } // IPR

        else if (command.equals("SEG")) {
            DeviceInfo.setServices(Integer.parseInt(parts[1]));
            DeviceInfo.setServiceInfo(parts[2]);
            // Text flags go through StringUtil.toBoolean, as in the other boolean fields of this
            // class.
            boolean adsEnabled = StringUtil.toBoolean(parts[3]);
            DeviceInfo.setAdsEnabled(adsEnabled);
            // Fields 4, 5 and 7 are not read. The same period goes to both DeviceInfo and
            // ThemeManager, and ads are refreshed only after every value is set.
            int adsPeriod = Integer.parseInt(parts[6]);
            DeviceInfo.setAdsPeriod(adsPeriod);
            ThemeManager.setAdsPeriod(adsPeriod);
            DeviceInfo.setSponsorEnabled(StringUtil.toBoolean(parts[8]));
            ThemeManager.refreshAds();
        } // SEG

        else if (command.equals("ACS")) {
            Settings.setContactStateOnline(Integer.parseInt(parts[1]));
            Settings.setContactStateAway(Integer.parseInt(parts[2]));
            Settings.setContactStateOffline(Integer.parseInt(parts[3]));
            ConversationStore.getInstance().trimRooms();
        } // ACS

        else if (command.equals("AE")) { // authentication error
            int status = Integer.parseInt(parts[1]);
            // Status 2 only shows the text. Any other status clears the stored password, saves
            // that, and sends the user back to the login screen with the server's text.
            if (status == 2) {
                ListScreen2.showErrorMessage(parts[2]);
            } else {
                DeviceInfo.setPassword("");
                DeviceInfo.savePasswordEncrypted();
                ServerConnection.getInstance().setState(8);
                DeviceInfo.setStage(6);
                LoginScreen.getInstance().setMode(1);
                LoginScreen.getInstance().setErrorMessage(parts[2]);
                LoginScreen.getInstance().showScreen();
            }
        } // AE

        else if (command.equals("FE")) {
            final int errorNumber = Integer.parseInt(parts[1]);
            String errorText = parts[2];
            // An empty text with codes 0–14 gets a generic message. Any other code shows the empty
            // text as it is.
            if (StringUtil.isEmpty(errorText)) {
                switch (errorNumber) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        // Case 14 falls into default, which only breaks, so the text set here is
                        // kept.
                        errorText = "Client error. Please try again later or download a new version.";
                    default:
                        break;
                }
            }
            ListScreen2.showErrorMessage(errorText);
        } // FE

        else if (command.equals("CE")) {
            // Only the exact field "0" shows the error; anything else is ignored.
            if ("0".equals(parts[1])) {
                ListScreen2.showErrorMessage(parts[2]);
            }
        } // CE

        else if (command.equals("RNG")) {
            FriendGroup.getOrCreate(parts[1]);
        }

        else if (command.equals("RD")) {
            ContactEntry.getBuddy(parts[1].toLowerCase()).removeContact(false);
        }

        else if (command.equals("CPI")) {
            final String username = parts[1];
            final String roomId = parts[2];
            ChatContact contact = ContactEntry.getChatByUsername(username);
            // Nothing is created for an unknown user, or for a room id that already exists, so a
            // repeated CPI does not add a second room.
            if (contact == null) return;
            PrivateRoom existingRoom = PrivateRoom.findRoom(roomId);
            if (existingRoom != null) return;
            contact.onTextMessage(ShareItem.createWithId(null, 'G', contact, roomId));
        } // CPI

        else if (command.equals("CPC")) {
            String roomId = parts[1];
            PrivateRoom room = PrivateRoom.createNewRoom(roomId);
            Ads.listScreen.setLoading(false);
            Ads.listScreen.rebuild();
            Ads.listScreen.focusItem(room.getDetail());
        } // CPC

        else if (command.equals("CPO")) {
            String roomId = parts[1];
            PrivateRoom room = PrivateRoom.findRoom(roomId);
            room.setModerator(true);
        } // CPO

        else if (command.equals("CRB")) {
            String roomId = parts[1];
            ConversationStore.getInstance().findRoom(roomId).updateBanMenu(true);
        } // CRB

        else if (command.equals("CRJ")) {
            String roomId = parts[1];
            String roomName = parts[2];
            Ads.settingsForm.setLoading(false);
            ConversationStore.getInstance().addRoom(roomId, roomName, System.currentTimeMillis(), true, "").getChatPanel().showScreen();
        } // CRJ

        else if (command.equals("CRJF")) {
            String roomId = parts[1];
            Ads.settingsForm.setLoading(false);
            ChatRoom chat = ConversationStore.getInstance().findRoom(roomId);
            // The room may already be gone. The failure message is shown either way.
            if (chat != null)
                chat.setJoined(false);
            ListScreen2.showTimedMessage(parts[3], parts[4], -1);
        } // CRJF

        else if (command.equals("CPK")) {
            String roomId = parts[1];
            PrivateRoom room = PrivateRoom.findRoom(roomId);
            // Ids that are not private rooms are looked up in the public room store instead.
            if (room == null) {
                ConversationStore.getInstance().findRoom(roomId).setJoined(false);
            } else {
                room.setJoined(false);
            }
            ListScreen2.showMessage("Kicked", parts[2]);
        } // CPK

        else if (command.equals("CRPI")) {
            String roomId = parts[1];
            ConversationStore.getInstance().findRoom(roomId).showPublicInvite();
        } // CRPI

        else if (command.equals("CRM")) {
            String roomId = parts[1];
            String sender = parts[2];
            String message = parts[3];
            ChatRoom.deliverMessage(roomId, sender, message);
        } // CRM

        else if (command.equals("CRQE")) {
            ImageScreen.getInstance().addEntry(parts[1], StringUtil.toInt(parts[2]));
        } // CRQE

        else if (command.equals("CRQT")) {
            if (ImageScreen.getInstance().isShown())
                ImageScreen.getInstance().showScreen();
        } // CRQT

        else if (command.equals("E")) {
            ListScreen2.showMessage(parts[1], parts[2]);
        } // E

        else if ("PFE".equals(command)) {
            ProfileState.getInstance().loadEntries(parts);
        } // PFE
        else if ("PFW".equals(command)) {
            ProfileState.getInstance().updateEntry(parts);
        } // PFW
        else if ("PFNEE".equals(command)) {
            ProfileState.getInstance().updateEntryWithKey(parts);
        } // PFNEE
        else if ("PFU".equals(command)) {
            ProfileState.getInstance().applyEntryData(parts);
        } // PFU
        else if ("PFVG".equals(command)) {
            ProfileState.getInstance().setEntryValue(parts);
        } // PFVG
        else if ("FV".equals(command)) {
            ProfileState.getInstance().notifyListener(parts);
        } // FV

        else if ("MPG".equals(command)) { // own profile page
            DeviceInfo.setProfileImageId(Long.parseLong(parts[2]));
            DeviceInfo.setFullName(parts[3]);
            DeviceInfo.setStatusMessage(parts[4]);
            DeviceInfo.setLocation(parts[5]);
            DeviceInfo.setAge(parts[6]);
            DeviceInfo.setMobileNumber(parts[7]);
            DeviceInfo.setRoomName(parts[8]);
            DeviceInfo.setGender(StringUtil.toInt(parts[9]));
            DeviceInfo.setStarLevel(Integer.parseInt(parts[10]));
            DeviceInfo.setCreditsSpent(Integer.parseInt(parts[11]));
            DeviceInfo.setNextLevel(Integer.parseInt(parts[12]));
            DeviceInfo.setRelation(Integer.parseInt(parts[13]));
            DeviceInfo.setLookFor(Integer.parseInt(parts[14]));
            DeviceInfo.setVerified(StringUtil.toBoolean(parts[15]));
            ProfileScreen.refreshIfShown();
        } // MPG

        else if (command.equals("PG")) {
            if (!(AppServices.getScreen().getCurrentScreen() instanceof ProfileScreen2)) {
                return;
            }
            ((ProfileScreen2)AppServices.getScreen().getCurrentScreen()).onProfileUpdate(parts);
        } // PG

        else if (command.equals("LPG")) {
            if (!(AppServices.getScreen().getCurrentScreen() instanceof ProfileScreen2)) {
                return;
            }
            ((ProfileScreen2)AppServices.getScreen().getCurrentScreen()).onStatusUpdate(parts);
        } // LPG

        else if (command.equals("PSPG")) {
            Object top = AppServices.getScreen().getCurrentScreen();
            if (top instanceof ProfileScreen2) {
                ((ProfileScreen2)top).onFriendUpdate(parts);
            }
        } // PSPG

        else if ("CCS".equals(command)) {
            String contact = parts[1];
            String action = parts[2];
            String cKey = ContactEntry.decorateName(0, parts[3]);
            new FriendRequest(cKey, contact, action);
        } // CCS

        else if ("CRPG".equals(command)) {
            String contact = parts[1];
            FriendRequest fr = FriendRequest.lookup(contact);
            if (fr == null) return;

            long date = Long.parseLong(parts[2]);
            String nameStruct = parts[3];
            String gender = parts[4];
            String location = parts[5];
            String url = parts[6];
            String message = parts[7];
            int daysRequest = Integer.parseInt(parts[8]);
            int daysKept = Integer.parseInt(parts[9]);
            short silenced = StringUtil.toContactFlags(Short.parseShort(parts[11]));
            boolean blocked = StringUtil.toBoolean(parts[12]);

            // parts[10] is passed first even though it comes after parts[9] on the wire. Requests
            // that were never registered through CCS are dropped.
            fr.setDetails(parts[10], date, nameStruct, gender, location, url, message, daysRequest, daysKept, silenced, blocked);
            ChatRoom.attachRequest(fr);
        } // CRPG

        else if (command.equals("SUE")) {
            handleMessage(parts);
        } // SUE

        else if (command.equals("FLP")) {
            ShareItem item = ShareItem.findById(parts[1]);
            final int pixels = Integer.parseInt(parts[2]);
            final int pixelsPerFrame = Integer.parseInt(parts[3]);
            final String interval = parts[4];
            item.appendChunk(pixels, pixelsPerFrame, interval);
        } // FLP

        else if (command.equals("SG")) {
            ThemeManager.loadTheme();
            DeviceInfo.save();
            MessageFeed.getInstance().setLoading(false);
        } // SG

        else if (command.equals("ANI")) {
            ProgressScreen.getInstance().showProgress(Integer.parseInt(parts[1]), "Preparing your 2go", Ads.menu);
        } // ANI

        else if (command.equals("ANIP")) {
            ProgressScreen.getInstance().increment();
        } // ANIP

        else if (command.equals("ANIF")) {
            ProgressScreen.getInstance().setTextContent("Logging in");
            ThemeManager.applyIconDownload();
            ServerConnection.getInstance().sendClientLogout();
        } // ANIF

        else if (command.equals("ANIT")) {
            // This is ignored unless the progress screen is up, so a late ANIT after the screen
            // has closed does nothing.
            if (!ProgressScreen.getInstance().isShown()) {
                return;
            }
            ProgressScreen.getInstance().setTextContent("Logging in");
            Settings.markPrestartSeen();
            ThemeManager.loadTheme();
            ServerConnection.getInstance().sendClientLogout();
        } // ANIT

        else if (command.equals("SPP")) {
            MessageFeed.getInstance().populate(parts);
        } // SPP

        else if (command.equals("SPA")) {
            ProgressScreen.getInstance().stop();
        } // SPA

        else if (command.equals("SPT")) {
            ThemeManager.setBackgroundBytes(StringUtil.decode(parts[1]));
            ProgressScreen.getInstance().increment();
        } // SPT

        else if (command.equals("SPC")) {
            ThemeManager.setHeaderBytes(StringUtil.decode(parts[1]));
            ProgressScreen.getInstance().increment();
        } // SPC

        else if (command.equals("SPS")) {
            ThemeManager.setPaletteBytes(StringUtil.decode(parts[1]));
            ProgressScreen.getInstance().increment();
        } // SPS

        else if (command.equals("SPO")) {
            ThemeManager.setStyleName(parts[1]);
            ProgressScreen.getInstance().increment();
        } // SPO

        else if (command.equals("SPB")) {
            ThemeManager.setFrameBytes(StringUtil.decode(parts[1]));
            ProgressScreen.getInstance().increment();
        } // SPB

        else if (command.equals("SPX")) {
            ThemeManager.setStyleSpec(parts[1]);
            ProgressScreen.getInstance().increment();
            // SPX is the last theme piece. With animation off there is nothing to wait for, so the
            // theme is loaded and progress stopped right away.
            if (!Settings.isAnimationEnabled()) {
                ThemeManager.loadTheme();
                ProgressScreen.getInstance().stop();
            }
        } // SPX

        else if (command.equals("SPI")) {
            DeviceInfo.setPrestartImageDate(Long.parseLong(parts[1]));
        } // SPI

        else if (command.equals("UAP")) {
            ListScreen2.showDialog(new PendingActionScreen());
        } // UAP

        // Form commands
        else if (command.equals("FS")) {
            SelectionForm.getInstance().initTitle(parts[1]);
            SelectionForm.getInstance().showScreen();
        } // FS

        else if (command.equals("FTXTBOX")) {
            SelectionForm.getInstance().addField(parts[1], Integer.parseInt(parts[2]), Byte.parseByte(parts[3]));
        } // FTXTBOX

        else if (command.equals("FIMG")) {
            SelectionForm.getInstance().appendItem(new IconItem(AppServices.decodeImage(StringUtil.decode(parts[2]))));
        } // FIMG

        else if (command.equals("FB")) {
            SelectionForm.getInstance().addButton(parts[1], StringUtil.parseFlag(parts[2]));
        } // FB

        else if (command.equals("FT")) {
            SelectionForm.getInstance().showPrevious();
        } // FT

        // News items
        else if (command.equals("NI")) {
            // Only a first character of 'R' shows the item. parts[3] must not be empty.
            boolean showNews = parts[3].charAt(0) == 'R';
            NewsScreen.getInstance().addItem(Integer.parseInt(parts[1]), parts[2], showNews);
        }

        else if (command.equals("NIT")) {
            NewsScreen.getInstance().markNoMore();
        }

        else if (command.equals("NIU")) {
            Ads.menu.updateNewsBadge(true);
        }

        else if (command.equals("NT")) {
            NewsScreen.getInstance().showNewsDetail(Integer.parseInt(parts[1]), parts[2], parts[3], parts[4]);
        }

        // PathMenu
        else if (command.equals("CFR")) {
            currentKey = parts[1];
            PathMenu foundMenu = PathMenu.lookup(currentKey);
            String command1 = parts[2];
            foundMenu.setResult(command1);
        }

        else if (command.equals("GCSB")) {
            currentKey = parts[1];
            final PathMenu foundMenu = PathMenu.lookup(currentKey);
            if (foundMenu == null) {
                return;
            }
            foundMenu.clear();
            foundMenu.setTitle2(parts[3]);
            foundMenu.setPath(parts[4]);
        }

        else if (command.equals("GCSN")) {
            int confirmType = StringUtil.toConfirmType(Integer.parseInt(parts[1]));
            // The menu comes from the key stored by an earlier CFR or GCSB, not from this packet.
            // parts[1] here is the confirm type.
            final PathMenu foundMenu = PathMenu.lookup(currentKey);
            if (foundMenu == null) {
                return;
            }
            // With exactly three fields there is no second value, and null is passed.
            foundMenu.addItem(parts[2], parts.length == 3 ? null : parts[3], confirmType);
        }

        else if (command.equals("GCSL")) {
            final PathMenu foundMenu = PathMenu.lookup(currentKey);
            if (foundMenu == null) {
                return;
            }
            // With exactly four fields there is no label in parts[4], and null is passed.
            foundMenu.addFileItem(parts[2], parts.length == 4 ? null : parts[4], StringUtil.parseFlag(parts[3]), StringUtil.toConfirmType(Integer.parseInt(parts[1])));
        }

        else if (command.equals("GCSE")) {
            final PathMenu foundMenu = PathMenu.lookup(currentKey);
            if (foundMenu == null) {
                return;
            }
            foundMenu.saveState();
        }

        else if (command.equals("LT")) {
            AppServices.getScreen().getCurrentScreen().setLoading(false);
        } // LT

        else if (command.equals("LO")) {
            AppServices.getAppHost().platformRequest(parts[1]);
        } // LO - open URL

        else if (command.equals("PIUT") || command.equals("PIUOT")) {
            final String author = parts[1];
            // The match is case-insensitive against the display name. For self, the picture value
            // is in parts[2]; for others it is in parts[3].
            if (StringUtil.equalsIgnoreCase(author, DeviceInfo.getDisplayName())) { // received from self
                long pictureDate = Long.parseLong(parts[2]);
                DeviceInfo.setProfileImageId(pictureDate);
                ProfileScreen.refreshIfShown();
                PhotoAlbumForm.refreshIfCurrent();
                PhotoViewer.refreshCurrent();
                return;
            }
            // Only the T form counts as a network event; the OT form passes false.
            boolean network = command.equals("PIUT");
            ChatContact contact = ContactEntry.getChat(parts[1]);
            if (contact != null) {
                long pictureDate = Long.parseLong(parts[3]);
                contact.onEvent(ChatMessage.createNewProfilePhotoMessage(contact, pictureDate), network);
            }
        } // PIUT

        else if ("PAIUT".equals(command) || "PAIUOT".equals(command)) {
            final String author = parts[1];
            final int index = Integer.parseInt(parts[2]);
            final String guid = parts[3];
            final String thumbnailUrl = parts[4];
            // The date is parsed before the self check, so a bad date throws even for the user's
            // own update.
            final long date = Long.parseLong(parts[5]);
            if (StringUtil.equalsIgnoreCase(author, DeviceInfo.getDisplayName())) { // received from self
                final StringPair imageStruct = new StringPair(guid, thumbnailUrl);
                DeviceInfo.getInstance().setSlot(index, imageStruct);
                ProfileScreen.refreshIfShown();
                PhotoAlbumForm.refreshIfCurrent();
                PhotoViewer.refreshCurrent();
                return;
            }
            boolean network = command.equals("PAIUT");
            ChatContact contact = ContactEntry.getChat(author);
            if (contact != null) {
                contact.onEvent(ChatMessage.createAlbumPhotoMessage(contact, date), network);
            }
        } // PAIUT

        else if (command.equals("STUT") || command.equals("STUOT")) {
            String author = parts[1];
            if (StringUtil.equalsIgnoreCase(author, DeviceInfo.getDisplayName())) { // received from self
                DeviceInfo.setStatusMessage(parts[2]);
                ProfileScreen.refreshIfShown();
                return;
            }
            String messageText = parts[2];
            // An empty status from another user is dropped. An empty status from self is still
            // stored.
            if ("".equals(messageText)) { return; }

            boolean network = command.equals("STUT");
            ChatContact contact = ContactEntry.getChat(author);
            if (contact != null) {
                long date = Long.parseLong(parts[3]);
                contact.onEvent(ChatMessage.createStatusMessage(contact, messageText, date), network);
            }
        } // STUT

        else if (command.equals("RSUT") || command.equals("RSUOT")) {
            String sender = parts[1];
            if (StringUtil.equalsIgnoreCase(sender, DeviceInfo.getDisplayName())) { // received from self
                int updated = Integer.parseInt(parts[2]);
                DeviceInfo.setRelation(updated);
                ProfileScreen.refreshIfShown();
                return;
            }
            boolean network = command.equals("RSUT");
            ChatContact contact = ContactEntry.getChat(parts[1]);
            if (contact != null) {
                int status = Integer.parseInt(parts[2]);
                long date = Long.parseLong(parts[3]);
                // The status code indexes the text table directly, so a code outside its range
                // throws.
                String statusString = StatusTexts.relationshipStatuses[status];
                contact.onEvent(ChatMessage.createRelationshipMessage(contact, statusString, date), network);
            }
        } // RSUT

        else if (command.equals("DNUT") || command.equals("DNUOT")) {
            boolean network = command.equals("DNUT");
            ChatContact contact = ContactEntry.getChat(parts[1]);
            if (contact == null) return;
            int displayNameFormat = Integer.parseInt(parts[2]);
            String displayName = "";
            // Format 0 uses the contact's current name. Format 1 uses parts[3] only when that name
            // is empty. Format 2 always uses parts[3]. Any other format still sends an event, but
            // with empty text. Example: format 2 with "Ann" and "Anna" gives "Ann is now known as
            // Anna".
            switch (displayNameFormat) {
            case 0:
                displayName = contact.getDisplayName()+ " is now known as "+ parts[4];
                break;
            case 1:
                displayName = StringUtil.isEmpty(contact.getDisplayName()) ?
                    parts[3]+ " is now known as "+ parts[4] :
                    contact.getDisplayName()+ " is now known as "+ parts[4];
                break;
            case 2:
                displayName = parts[3] + " is now known as "+ parts[4];
                break;
            }
            long date = Long.parseLong(parts[5]);
            contact.onEvent(ChatMessage.createDisplayNameMessage(contact, displayName, date), network);
        } // DNUT

        else if (command.equals("DNNS")) { // user must set a display name
            EditFieldForm display = new EditFieldForm(parts[2], parts[1], "Your display name is how you appear to friends. It's recommended that you set this to your real name.", parts[4]);
            CancelHandler cancel = new CancelHandler(this, display);
            ListScreen2.showDialog(new NavigationForm(cancel, "Set Display Name", "Your must now set your display name - this is how you appear to friends.\nPress OK to set your display name on the next screen"));
        } // DNNS

        else if (command.equals("REGCD")) {
            SearchScreen.getInstance().setItems(parts);
        } // REGCD

        else if (command.equals("REGCLG")) {
            SearchScreen.getInstance().setFilteredItems(parts);
        } // REGCLG

        else if (command.equals("REGRC")) {
            DeviceInfo.setMobileNumber(parts[3]);
            // The mobile number is always stored. Only a true flag also saves the username, which
            // moves to stage 3 instead of 2.
            if (StringUtil.toBoolean(parts[2])) {
                DeviceInfo.setUsername(parts[4]);
                DeviceInfo.saveUsername();
                DeviceInfo.setStage(3);
            } else {
                DeviceInfo.setStage(2);
            }
            MobileNumberScreen.getInstance().setLoading(false);
            Ads.instance.showStartScreen();
        } // REGRC

        else if (command.equals("REGSLG")) {
            ResponseTable.parseResponse(parts);
        } // REGSLG

        else if (command.equals("REGFV")) {
            boolean success = parts[3].equals("1");
            // The sign-in value exists only when the packet has exactly five fields.
            String signIn = parts.length == 5 ? parts[4] : null;
            Ads.getEntity(parts[2]).setValue((byte)(success ? 1 : 0), signIn);
        } // REGFV

        else if (command.equals("REGSS")) {
            // The username comes from the account being registered, not from the packet, and is
            // saved before the password.
            DeviceInfo.setUsername(AccountManager.getInstance().getUsername());
            DeviceInfo.saveUsername();
            DeviceInfo.setPassword(parts[2]);
            DeviceInfo.savePasswordEncrypted();
            DeviceInfo.setStage(4);

            new RegisterTask(parts[3]).showScreen();
        } // REGSS

        else if (command.equals("REGSF")) {
            AccountManager.getInstance().onRegistrationError(parts[2]);
        } // REGSF

        else if (command.equals("REGSFU")) {
            AccountManager.getInstance().onUsernameTaken(parts[2]);
        } // REGSFU

        else if (command.equals("PFR")) {
            LoginScreen.getInstance().setPinMode(Byte.parseByte(parts[3]));
        } // PFR

        else if (command.equals("PNS")) {
            // nothing to do
        } // PNS

        else if (command.equals("Z2")) {
            ServerConnection.getInstance().sendZ2R(parts[1]);
        } // Z2

        else if (command.equals("M2")) {
            final int effect = Integer.parseInt(parts[1]);
            // Buddy keys are lower-cased in every M2 command, so lookups match regardless of the
            // sender's case.
            final String buddy = parts[2].toLowerCase();
            final long messageRow = Long.parseLong(parts[3]);
            final long timestamp = Long.parseLong(parts[4]);
            final String payload = parts[5];
            MessageCache.receiveMessage(effect, buddy, messageRow, timestamp, payload);
        } // M2

        else if ("M2V".equals(command)) {
            final int effect = Integer.parseInt(parts[1]);
            final String buddy = parts[2].toLowerCase();
            final long messageRow = Long.parseLong(parts[3]);
            final long timestamp = Long.parseLong(parts[4]);
            final String caption = parts[5];
            final String urlPart2 = parts[6];
            final int width = Integer.parseInt(parts[7]);
            final int height = Integer.parseInt(parts[8]);
            MessageCache.receiveAttachmentMessage(effect, buddy, messageRow, timestamp, caption, urlPart2, width, height);
        }

        else if ("M2R".equals(command) || "M2VR".equals(command)) {
            final int effect = Integer.parseInt(parts[1]);
            final String buddy = parts[2].toLowerCase();
            final long messageRow = Long.parseLong(parts[3]);
            final int issue = Integer.parseInt(parts[4]);
            ScreenBase msg = MessageCache.findMessage(effect, buddy, 2, messageRow);
            if (msg == null) {
                return;
            }
            // Codes not listed leave the message unchanged.
            switch (issue) {
                case 0: {
                    final long timestamp = Long.parseLong(parts[5]);
                    msg.setTime(timestamp);
                    msg.setState(3);
                    break;
                }
                case 1:
                case 3:
                    MessageCache.removeChat(effect, buddy);
                    break;
                // A retry clears the send time and announces activity before re-queuing. Code 4
                // re-queues without those steps.
                case 2: {
                    ConfirmableBuddy confirmable = (ConfirmableBuddy)msg;
                    confirmable.clearSendTime();
                    DeviceInfo.markActive();
                    ServerConnection.getInstance().sendCds();
                    SpacedItem si = new SpacedItem(msg, 1);
                    ServerConnection.getInstance().enqueue(si);
                    break;
                }
                case 4: {
                    SpacedItem si = new SpacedItem(msg, 1);
                    ServerConnection.getInstance().enqueue(si);
                    break;
                }
                case 5:
                    msg.setState(2);
                    break;
            } // switch
        } // M2R

        else if (command.equals("M2DE")) {
            final int effect = Integer.parseInt(parts[1]);
            final String buddy = parts[2].toLowerCase();
            final long timestamp = Long.parseLong(parts[3]);
            ScreenBase msg = MessageCache.findMessage(effect, buddy, 2, timestamp);
            if (msg == null) {
                // The server still gets an answer when the message is unknown, so it can stop
                // asking about it.
                ServerConnection.getInstance().sendM2der(effect, timestamp, 2);
                return;
            }
            msg.setState(4);
        } // M2DE

        else if (command.equals("M2RE")) {
            final int effect = Integer.parseInt(parts[1]);
            final String buddy = parts[2].toLowerCase();
            final long timestamp = Long.parseLong(parts[3]);
            ScreenBase msg = MessageCache.findMessage(effect, buddy, 2, timestamp);
            if (msg == null) {
                // As with M2DE, an unknown message still gets a reply carrying the same timestamp.
                ServerConnection.getInstance().sendM2rer(effect, timestamp, 0);
                return;
            }
            msg.setState(6);
        } // M2RE

        else if (command.equals("M2RER")) {
            final int effect = Integer.parseInt(parts[1]);
            final String buddy = parts[2].toLowerCase();
            final long messageRow = Long.parseLong(parts[3]);
            final int issue = Integer.parseInt(parts[4]);
            ScreenBase msg = MessageCache.findMessage(effect, buddy, 1, messageRow);
            if (msg == null) {
                return;
            }
            // Only code 0 changes state and only code 4 re-queues. The other codes are accepted
            // and ignored.
            switch (issue) {
                case 0:
                    msg.setState(4);
                    break;
                case 1:
                case 3:
                case 5:
                    break;
                case 2:
                    break;
                case 4: {
                    SpacedItem si = new SpacedItem(msg, 3);
                    ServerConnection.getInstance().enqueue(si);
                    break;
                }
            } // switch
        } // M2RER

        else if (command.equals("M2GIRR")) {
            // parts[1] is not read. Only results 0 and 2 act; any other result is ignored.
            final int resolution = Integer.parseInt(parts[2]);
            switch (resolution) {
                case 0:
                    final long unreadMessages = Long.parseLong(parts[3]);
                    final long unreadChats = Long.parseLong(parts[4]);
                    DeviceInfo.setLowId(unreadMessages);
                    DeviceInfo.setHighId(unreadChats);
                    MessageCache.refreshUnread();
                    break;
                case 2: {
                    DeviceInfo.markActive();
                    SpacedItem si = new SpacedItem(null, 0);
                    ServerConnection.getInstance().enqueue(si);
                    break;
                }
            }
        } // M2GIRR

        else if (command.equals("SST")) {
            // nothing to do
        } // SST

        else if (command.equals("SCP")) {
            // Only code 1 sends presence; every other code does nothing.
            switch (Integer.parseInt(parts[1])) {
                case 0:
                    return;
                case 1:
                    DeviceInfo.markActive();
                    ServerConnection.getInstance().sendPresence();
                    return;
            }
        } // SCP

        else if (command.equals("MMD")) {
            final int effect = Integer.parseInt(parts[1]);
            final int issue = Integer.parseInt(parts[2]);
            final long unknownErrors = Integer.parseInt(parts[3]);
            switch (issue) {
                case 0: {
                    final String buddy = parts[4].toLowerCase();
                    final long timestamp = Long.parseLong(parts[5]);
                    final long pending = Long.parseLong(parts[6]);
                    final long sent = Long.parseLong(parts[7]);
                    // The message is looked up by the value from parts[3], not by the timestamp in
                    // parts[5].
                    ScreenBase msg = MessageCache.findMessage(effect, buddy, 2, unknownErrors);
                    if (msg == null) {
                        return;
                    }
                    // The strongest recorded stage wins: a sent value other than -1 gives state 6,
                    // else a pending value gives 4, else a timestamp gives 3. If all three are -1,
                    // the message is left unchanged. Example: sent = -1, pending = 5 gives state 4
                    // with the new time.
                    if (sent != -1) {
                        msg.setTime(timestamp);
                        msg.setState(6);
                    } else if (pending != -1) {
                        msg.setTime(timestamp);
                        msg.setState(4);
                    } else if (timestamp != -1) {
                        msg.setTime(timestamp);
                        msg.setState(3);
                    }
                    break;
                }
                case 2: {
                    MessageCache.collectUndelivered();
                    break;
                }
                case 3: {
                    break;
                }
            }
        }

        else if (command.equals("PNDR")   || command.equals("PND")   || command.equals("PNRC")
                || command.equals("PNR")  || command.equals("PNNI")  || command.equals("PNAI")
                || command.equals("PNSEP") || command.equals("PNSEIP")) {
            // nothing to do
        }

        else if (command.equals("CLG")) {
            DeviceInfo.setChallenge(parts[1]);
            ServerConnection.getInstance().sendLogin();
        } // CLG

        else if (command.equals("RSPL")) {
            ThemeManager.showRegistrationSplash();
        } // RSPL

        else if (command.equals("RAR")) {
            // Codes "11" and "12" show nothing.
            if (parts[2].equals("11") ||
                parts[2].equals("12")) {
                return;
            }
            ListScreen2.showTimedMessage(parts[3], parts[4], 27);
        } // RAR

        else if (command.equals("RANR")) {
            ListScreen2.showTimedMessage(parts[3], parts[4], 27);
        } // RANR

        else if (command.equals("CCSR")) {
            ListScreen2.showTimedMessage(parts[3], parts[4], 27);
        } // CCSR

        else if (command.equals("UIPR")) {
            ListScreen2.showTimedMessage(parts[1], parts[2], 27);
        } // UIPR

        else if (command.equals("MW")) {
            // nothing to do
        } // MW

        else if (command.equals("SL")) {
            EmoticonStore2.getInstance().setPackId(parts[2]);
        } // SL

        else if (command.equals("SLC")) {
            EmoticonStore2.getInstance().parseResponse(parts);
        } // SLC

        else if (command.equals("PRV")) {
            EmoticonStore2.getInstance().showPack(parts[5], parts[6], parts[7], parts[8], parts[3], Integer.parseInt(parts[9]));
        }

        else if (command.equals("BUY")) {
            // Codes 0 and 1 complete the purchase, and 2 and 3 fail it with the code. Other codes
            // are ignored.
            switch (Integer.parseInt(parts[4])) {
                case 0:
                case 1:
                    EmoticonStore2.getInstance().completePurchase(parts[5]);
                    break;
                case 2:
                case 3:
                    EmoticonStore2.getInstance().failPurchase(parts[5], Integer.parseInt(parts[4]));
                    break;
            }
        } // BUY

        else if ("FUBR".equals(command)) {
            final int uploadId = Integer.parseInt(parts[1]);
            // Any non-zero result cancels the upload.
            switch (Integer.parseInt(parts[2])) {
                case 0:
                    ChunkedSender.startPending(uploadId);
                    break;
                default:
                    ChunkedSender.cancel(uploadId);
                    break;
            }
        }

        else if ("FUER".equals(command)) {
            final int uploadId = Integer.parseInt(parts[1]);
            switch (Integer.parseInt(parts[2])) {
                case 0: {
                    ChunkedSender.finish(uploadId, parts[3], parts[4]);
                    break;
                }
                default: {
                    ChunkedSender.cancel(uploadId);
                    break;
                }
            }
        }

        else if ("VDR".equals(command)) {
            final String buddy = parts[1];
            final int downloadState = Integer.parseInt(parts[4]);
            final Screen model = MessageCache.getModel(buddy);
            if (model == null) {
                return;
            }
            // States other than 0–2 are ignored.
            switch (downloadState) {
                case 0: {
                    final int errorState = Integer.parseInt(parts[5]);
                    model.onDownloaded(errorState);
                    break;
                }
                case 1:
                case 2:
                    model.onDownloadFailed();
                    break;
            }
        }

        else if ("VDE".equals(command)) {
            final String buddy = parts[1];
            final Screen model = MessageCache.getModel(buddy);
            if (model == null) {
                return;
            }
            model.onDownloadComplete();
        }

        else if ("LVCRS".equals(command)) {
            // nothing to do
        }

        else if ("LVCRF".equals(command)) {
            final String thumbUrl = parts[3];
            final String videoUrl = parts[4];
            final String videoName = parts[5];
            // Read before saving, so the prompt shows once per new version.
            final String lastVersion = DeviceInfo.getLastVersion();
            DeviceInfo.saveLastVersion(thumbUrl, videoUrl, videoName);
            // The menu item is added on every LVCRF, while the prompt below depends on the saved
            // value.
            Ads.menu.addUpgradeItem();
            if (!thumbUrl.equals(lastVersion)) {
                Ads.showUpdatePrompt();
            }
        }

        else if ("FLD".equals(command)) {
            return;
        } // FLD

        else if ("FLELS".equals(command)) {
            // Each field after the command holds an id and a version separated by char 2. Both are
            // parsed as numbers, so a malformed pair throws and stops the loop before flush runs.
            for (int i = 1; i < parts.length; ++i) {
                String[] ch = StringUtil.split(parts[i], (char)2);
                long storeId = Long.parseLong(ch[0]);
                int version = Integer.parseInt(ch[1]);
                // flags is the zero-based position of the field. Example: the entry in parts[3] is
                // stored with flags 2.
                int flags = i-1;
                FastlaneStore.markSeen(storeId, version, flags);
            }
            // Written out once, after every entry has been marked.
            FastlaneStore.flush();
        } // FLELS

        else if ("FLE".equals(command)) {
            final long storeId = Long.parseLong(parts[1]);
            int action = Integer.parseInt(parts[2]);
            // Action 0 ends here, so later fields may be absent.
            if (action == 0) {
                return;
            }
            final int version = Integer.parseInt(parts[3]);
            final int partition = Integer.parseInt(parts[4]);
            final long expires = Long.parseLong(parts[5]);
            final String queryId = parts[6];
            final String encoding = parts[7];
            // x and y arrive in base 16. Example: "1A" becomes 26.
            final int x = Integer.parseInt(parts[8], 16);
            final int y = Integer.parseInt(parts[9], 16);
            final int frames = Integer.parseInt(parts[10]);
            final String part1 = parts[11];
            final String encoding2 = parts[12];
            FastlaneStore.save(storeId, version, partition, expires, queryId, encoding, x, y, frames, part1, encoding2);
        } // FLE

        else if ("FLELE".equals(command)) {
            FastlaneStore.load();
        } // FLELE

        else if ("CRPRR".equals(command)) {
            ListScreen2.showMessage("Report Abuse", parts[2]);
        } // CRPRR
        else if ("CRUPSGR".equals(command)) {
            ChatRoom.setPromptShown(StringUtil.toBoolean(parts[1]));
        } // CRUPSGR
        else if ("CRUPGR".equals(command)) {
            final int resolution = Integer.parseInt(parts[1]);
            switch (resolution) {
                case 0: {
                    final String roomKey = parts[3];
                    final long icon = Long.parseLong(parts[4]);
                    final String userId = parts[5];
                    final String nameStruct = parts[6];
                    final int gender = StringUtil.toInt(parts[7]);
                    final boolean isOwn = StringUtil.toBoolean(parts[8]);

                    ListScreen2 pathing = AppServices.getScreen().getCurrentScreen();
                    // Profile results matter only while a profile screen is showing. Otherwise
                    // they are dropped.
                    if (!(pathing instanceof ProfileScreen2)) {
                        return;
                    }
                    ((ProfileScreen2)pathing).showRoomProfile(roomKey, icon, userId, nameStruct, gender, isOwn);
                    break;
                }
                default: {
                    final ListScreen2 pathing = AppServices.getScreen().getCurrentScreen();
                    if (!(pathing instanceof ProfileScreen2)) {
                        return;
                    }
                    pathing.goBack();
                    // A failure text is shown only when the packet has exactly five fields.
                    if (parts.length == 5) {
                        ListScreen2.showMessage("View Profile", parts[4]);
                    }
                    break;
                }
            } // switch
        } // CRUPGR
        else if ("CRUPCR".equals(command)) {
            final int iconIndex = Integer.parseInt(parts[1]);
            final int assetId = Integer.parseInt(parts[2]);
            ChatRoom.setCreditCosts(iconIndex, assetId);
        } // CRUPCR
        else if ("CRURPR".equals(command)) {
            ListScreen2.showMessage("Report Abuse", parts[3]);
        } // CRURPR
        else if ("RFRRPR".equals(command)) {
            ListScreen2.showMessage("Report Abuse", parts[2]);
        } // RFRRPR
        else if ("CRRUR".equals(command)) {
            ListScreen2.showMessage("Report Abuse", parts[3]);
        } // CRRUR
        else if ("CRNS".equals(command)) {
            DeviceInfo.setChatRoomNotification(parts[1]);
        } // CRNS
        else if ("CRAR".equals(command)) {
            ListScreen2.showMessage("2go Rooms", parts[2]);
        } // CRAR
        else if ("PFCILGR".equals(command)) {
            ResponseTable.parseResponse(parts);
        } // PFCILGR
        else if ("PAIGR".equals(command)) { // album images
            final int nextIndex = Integer.parseInt(parts[2]);
            final String userId = parts[3];
            // A value of 1 ends here, before parts[4] is read.
            if (nextIndex == 1) {
                return;
            }
            final int currentIndex = Integer.parseInt(parts[4]);
            // The user id is compared case-sensitively with the stored username, unlike the self
            // checks above, which use the display name.
            boolean local = userId.equals(DeviceInfo.getUsername());
            if (local) {
                // For the local user, the slot count comes from parts[4] and each entry carries
                // its own index.
                DeviceInfo.getInstance().allocateSlots(currentIndex);
                for (int i = 5; i < parts.length; ++i) {
                    final String[] vars = StringUtil.split(parts[i], (char)2);
                    final int index = Integer.parseInt(vars[0]);
                    final String guid = vars[1];
                    final String thumbnailUrl = vars[2];
                    final StringPair imageStruct = new StringPair(guid, thumbnailUrl);
                    DeviceInfo.getInstance().setSlot(index, imageStruct);
                }
                PhotoViewer.refreshCurrent();
            } else {
                ChatContact contact = ContactEntry.getChatByUsername(userId);
                if (contact == null) {
                    return;
                }
                // For another user, slots are filled by field position and the index in each entry
                // is ignored. Example: eight fields give three slots, 0 to 2.
                final int count = parts.length - 5;
                contact.allocateSlots(count);
                for (int i = 0; i < count; ++i) {
                    final String[] vars = StringUtil.split(parts[5 + i], (char)2);
                    final String guid = vars[1];
                    final String thumbnailUrl = vars[2];
                    final StringPair imageStruct = new StringPair(guid, thumbnailUrl);
                    contact.setSlot(i, imageStruct);
                }
                PhotoViewer.refreshCurrent();
            }
        } // PAIGR
        else if ("PAIDR".equals(command)) { // album image deleted
            final int index = Integer.parseInt(parts[2]);
            // Only result 0 clears the slot; other results change nothing.
            switch (Integer.parseInt(parts[3])) {
                case 0: {
                    DeviceInfo.clearSlot(index);
                    PhotoAlbumForm.refreshIfCurrent();
                    PhotoViewer.refreshCurrent();
                    break;
                }
                default: {
                    break;
                }
            }
        } // PAIDR
        else if ("PAIUR".equals(command)) {
            // Result 0 is silent success; any other result shows a fixed error.
            switch (Integer.parseInt(parts[3])) {
                case 0: {
                    return;
                }
                default: {
                    final String error = "2go was unable to update your album image. Please try again later.";
                    ListScreen2.showMessage("Error", error);
                    break;
                }
            }
        } // PAIUR
        else if ("IG2R".equals(command)) {
            final String id = parts[2];
            final String key = parts[3];
            final int startByte = Integer.parseInt(parts[4]);
            final int endByte = Integer.parseInt(parts[5]);
            final int resolution = Integer.parseInt(parts[6]);
            // On failure only the id is used, so the remaining fields need not be present.
            if (resolution != 0) {
                ThumbnailCache.getInstance().onDataFailed(id);
                return;
            }
            final int widthSource = Integer.parseInt(parts[7]);
            final int heightSource = Integer.parseInt(parts[8]);
            final int format = Integer.parseInt(parts[9]);
            final int maxByteSize = Integer.parseInt(parts[10]);
            final int width = Integer.parseInt(parts[11]);
            final int height = Integer.parseInt(parts[12]);

            ThumbnailCache.getInstance().onDataHeader(id, key, startByte, endByte, widthSource, heightSource, format, maxByteSize, width, height);
        } // IG2R
        else if ("IG2RE".equals(command)) {
            final String id = parts[1];
            ThumbnailCache.getInstance().onDataComplete(id);
        } // IG2RE
    } // dispatch

    /**
     * Handles SUE, M and OMT. Packets for contacts not yet known are queued whole so they can be
     * replayed later.
     */
    public void handleMessage(String[] parts) {
        if (parts[0].equals("SUE")) { // shared content
            ChatContact contact = ContactEntry.getChatByUsername(parts[3]);
            if (contact == null) {
                ServerConnection.getInstance().queueTask(parts);
                return;
            }
            ShareItem item = ShareItem.createWithId(parts[1], parts[2].charAt(0), contact, parts[4]);
            // A sixth field carries a file name.
            if (parts.length == 6) {
                item.setFileName(parts[5]);
            }
            contact.onTextMessage(item);
            if (AppServices.getPlatform().isInBackground() && DeviceInfo.isPhotoAlertEnabled()) {
                // The background alert fires only for type 'I' items, and only when photo alerts
                // are enabled.
                if (parts[2].charAt(0) == 'I') {
                    AppServices.getPlatform().showNotification(contact, contact.getName()+ " has sent you a photo", System.currentTimeMillis(), 0);
                }
            }
            return;
        }

        // The contact key is lower-cased both here and when the message is stored.
        if (ContactEntry.getContact(parts[1].toLowerCase()) == null) {
            ServerConnection.getInstance().queueTask(parts);
            return;
        }

        // Three fields mean no timestamp was sent, so the local time is used. Otherwise parts[3]
        // is used.
        MessageCache.addSystemMessage(parts[1].toLowerCase(), parts.length == 3 ? System.currentTimeMillis() : Long.parseLong(parts[3]), parts[2]);

    } // handleMessage

    // -- BINARY PACKETS --

    public void handleBinaryPacket(final byte[] data) {
        // Every field is read in sequence from one cursor, so each branch must read every field in
        // wire order, even ones it ignores. Dropping or reordering a read shifts all later fields.
        // Any exception, including a short or malformed packet, is swallowed, and the packet is
        // dropped after whatever calls already ran. Types with no case are ignored.
        try {
            ByteReader reader = new ByteReader(data);
            short type = reader.readShort();

            switch (type) {
                case 1:
                    // Java evaluates arguments left to right, so these reads happen in parameter
                    // order: id, kind byte, offset, count, size, then the rest as data. A kind
                    // byte of 1 becomes 'M'; any other value becomes 'T'.
                    ThumbnailCache.getInstance().onDataChunk(
                        reader.readLong(),
                        reader.readByte() == 1 ? 'M' : 'T',
                        reader.readShort(),        // offset
                        reader.readShort(),        // count
                        reader.readInt(),          // size
                        reader.readRemaining()
                    );
                    break;

                case 2:
                    ThemeManager.beginEmoticonDownload(
                        reader.readLong(),
                        reader.readLong(),
                        reader.readLong()
                    );
                    break;

                case 3: {
                    final short version = reader.readShort();
                    final long storeId = reader.readLong();
                    // These two ints are read only to move past them, so that the next readInt
                    // lands on the value passed to onDownloadChunk.
                    reader.readInt();
                    reader.readInt();
                    ThemeManager.onDownloadChunk(version, storeId, reader.readInt(), reader.readRemaining());
                    break;
                }

                case 4: {
                    reader.readInt();
                    ProgressScreen.getInstance().increment();
                    break;
                }

                case 5:
                    final long storeId2 = reader.readLong();
                    ThemeManager.beginIconDownload(storeId2);
                    break;

                case 7: {
                    final boolean isMessage = reader.readByte() == 1;
                    final boolean isLongFormat = reader.readByte() == 1;
                    final long dateSent = reader.readLong();
                    final int bytesReceivedSoFar = reader.readInt();
                    final String storeTxt = StringUtil.bytesToString(reader.readRemaining());

                    // The two flags are independent, so one packet may start a download, turn on
                    // the splash, do both, or do neither.
                    if (isMessage) {
                        ThemeManager.beginSplashDownload(dateSent, storeTxt, bytesReceivedSoFar);
                    }
                    if (isLongFormat) {
                        ThemeManager.setSplashEnabled(true);
                    }
                    break;
                }

                case 8: {
                    // Contact names arrive without the domain suffix. It is appended so that they
                    // match the keys used elsewhere.
                    String buddy = reader.readString()+ Ads.getDomain();
                    String contactName = reader.readString();
                    String nameStruct = reader.readString();
                    String url = reader.readString();
                    long lastVisible = reader.readLong();
                    short pendingAdd = StringUtil.toContactFlags(reader.readShort());
                    ContactEntry.addOrUpdateChat(buddy, contactName, nameStruct, url, lastVisible, pendingAdd);
                    break;
                }

                case 9: {
                    String buddy = reader.readString()+ Ads.getDomain();
                    String contactName = reader.readString();
                    String nameStruct = reader.readString();
                    String url = reader.readString();
                    long lastVisible = reader.readLong();
                    short pendingAdd = StringUtil.toContactFlags(reader.readShort());
                    ContactEntry contact = ContactEntry.addOrUpdateChat(buddy, contactName, nameStruct, url, lastVisible, pendingAdd);
                    final String msgs = reader.readLongString();
                    PendingMessages.load(msgs);
                    PendingMessages.process();
                    ListScreen.rebuildMainList();

                    // A contact that had a pending friend request is brought into view once it is
                    // added.
                    if (FriendRequest.allRequests.contains(contact.getFullId())) {
                        Ads.contactsForm.showScreen();
                        Ads.contactsForm.focusItem(contact.getView());
                    }
                    break;
                }

                case 10: {
                    String buddy = reader.readString()+ Ads.getDomain();
                    String buddyDisplayName = reader.readString();
                    String userDisplayName = reader.readString();
                    long date = reader.readLong();
                    short uiSetting = StringUtil.toContactFlags(reader.readShort());
                    reader.readLong();
                    ContactEntry.addOrUpdateBuddy(buddy, buddyDisplayName, userDisplayName, date, uiSetting);
                    break;
                }

                case 11: {
                    String buddy = reader.readString()+ Ads.getDomain();
                    String buddyDisplayName = reader.readString();
                    String userDisplayName = reader.readString();
                    long date = reader.readLong();
                    short uiSetting = StringUtil.toContactFlags(reader.readShort());
                    reader.readLong();
                    ContactEntry.addOrUpdateBuddy(buddy, buddyDisplayName, userDisplayName, date, uiSetting);
                    final String msgs = reader.readLongString();
                    PendingMessages.load(msgs);
                    PendingMessages.process();
                    ListScreen.rebuildMainList();
                    break;
                }

                case 12: {
                    ContactEntry.remove(reader.readString()+ Ads.getDomain());
                    break;
                }

                case 13: {
                    ContactEntry.remove(reader.readString()+ Ads.getDomain());
                    final String msgs = reader.readLongString();
                    PendingMessages.load(msgs);
                    PendingMessages.process();
                    ListScreen.rebuildMainList();
                    break;
                }

                case 14:
                case 15: {
                    String contactName = reader.readString()+ Ads.getDomain();
                    ChatContact contact = ContactEntry.getChat(contactName);
                    // For an unknown contact the pending messages are cleared and the rest of the
                    // packet is left unread, including the message block of type 15.
                    if (contact == null) {
                        PendingMessages.clear();
                        return;
                    }

                    final byte fieldCount = reader.readByte();
                    for (int i = 0; i < fieldCount; ++i) {
                        // Each field is an id byte followed by a value whose type depends on the
                        // id. An id outside 0–4 reads no value.
                        int field = reader.readByte();
                        switch (field) {
                            case 0: {
                                String displayName = reader.readString();
                                contact.renameContact(displayName, false);
                                break;
                            }

                            case 1: {
                                String contactUserDisplayName = reader.readString();
                                contact.setGroupName(contactUserDisplayName, false);
                                break;
                            }

                            case 2: {
                                String url = reader.readString();
                                contact.setStatusText(url);
                                break;
                            }

                            case 3: {
                                long lastVisible = reader.readLong();
                                contact.setGroupId(lastVisible);
                                break;
                            }

                            case 4: {
                                short uiSetting = reader.readShort();
                                contact.setFlags(StringUtil.toContactFlags(uiSetting));
                                break;
                            }
                        } // switch
                    }

                    // Only type 15 carries a trailing message block after the fields, so type 14
                    // must not read it.
                    if (type == 15) {
                        final String msgs = reader.readLongString();
                        PendingMessages.load(msgs);
                        PendingMessages.process();
                    }
                    break;
                }

                case 16: {
                    ProgressScreen.getInstance().setTextContent("Loading friends");
                    // Type 16 opens a contact sync. All entries are marked dirty so that type 17
                    // can drop the ones not refreshed in between.
                    PendingMessages.clear();
                    ContactEntry.markAllDirty();
                    break;
                }

                case 17: {
                    final String msgs = reader.readLongString();
                    PendingMessages.load(msgs);
                    // Stale contacts are removed after the pending messages are loaded and before
                    // they are processed. Sync is enabled before processing, and syncAll runs
                    // last, after the session is finished. Type 19 follows the same order without
                    // removing anything.
                    ContactEntry.removeStale();
                    ServerConnection.getInstance().setSyncEnabled(true);
                    PendingMessages.process();
                    Ads.instance.finishSession();
                    ServerConnection.getInstance().syncAll();
                    break;
                }

                case 18: {
                    ProgressScreen.getInstance().setTextContent("Loading friends");
                    break;
                }

                case 19: {
                    final String msgs = reader.readLongString();
                    PendingMessages.load(msgs);
                    ServerConnection.getInstance().setSyncEnabled(true);
                    PendingMessages.process();
                    Ads.instance.finishSession();
                    ServerConnection.getInstance().syncAll();
                    break;
                }

                case 20: {
                    final short version = reader.readShort();
                    ThemeManager.beginDownload(version, reader.readLong());
                    break;
                }

                case 25: {
                    reader.readInt();
                    reader.readInt();
                    final int width = reader.readInt();
                    final int height = reader.readInt();
                    reader.readString();
                    reader.readInt();
                    final byte[] packedImage = reader.readRemaining();
                    EmoticonCache.getInstance().onImageLoaded(width, height, packedImage);
                    break;
                }

                case 26: {
                    reader.readInt();
                    final int size = reader.readInt(); // image count
                    for (int i = 0; i < size; ++i) {
                        final int sourceValue = reader.readInt();
                        reader.readInt();
                        // Only positive ids not already stored are requested. Zero or negative ids
                        // are skipped, but their paired int is still read.
                        if (sourceValue > 0 && !EmoticonStore.getInstance().hasTable(String.valueOf(sourceValue))) {
                            ServerConnection.getInstance().sendEgbOne(String.valueOf(sourceValue), ThemeManager.getBannerHeight());
                        }
                    }
                    break;
                }

                case 27: {
                    reader.readInt();
                    reader.readInt();
                    final int sourceValue = reader.readInt();
                    TableCache.getInstance().startSession(sourceValue);
                    break;
                }

                case 28: {
                    final int complete = reader.readInt();
                    final int photoItemGuid = reader.readInt();
                    // Only a value of exactly 1 commits as complete.
                    if (complete == 1) {
                        TableCache.getInstance().commit(String.valueOf(photoItemGuid), true);
                    } else {
                        TableCache.getInstance().commit(String.valueOf(photoItemGuid), false);
                    }
                    break;
                }

                case 29: {
                    reader.readInt();
                    reader.readInt();
                    final int width = reader.readInt();
                    final int height = reader.readInt();
                    final String imageType = reader.readString();
                    reader.readInt();
                    final byte[] imageData = reader.readRemaining();
                    PhotoItem photo = new PhotoItem(width, height, imageData, imageType);
                    TableCache.getInstance().addPending(photo);
                    break;
                }

                case 30: {
                    final String thumbKey = reader.readString();
                    final int progress = reader.readInt();
                    reader.readInt();
                    final byte[] image = reader.readRemaining();
                    Screen model = MessageCache.getModel(thumbKey);
                    // A chunk that arrives before its model exists is kept in the thumbnail cache
                    // instead of being dropped.
                    if (model != null) {
                        model.appendChunk(progress, image);
                    } else {
                        // keep it until the model exists
                        ThumbnailCache.getInstance().onDataBlock(thumbKey, progress, image);
                    }
                    break;
                }
            } // switch
        } catch (Throwable t) {
        }
    }

    /**
     * Clears the key stored by CFR or GCSB, so GCSN, GCSL and GCSE no longer refer to the earlier
     * menu until another CFR or GCSB arrives.
     */
    public void reset() {
        currentKey = null;
    }
}
