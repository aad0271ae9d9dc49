/*
 * A one-to-one chat contact. It extends the contact entry with a lazily built chat view, a detail
 * panel, unread and selected flags, a ranked status priority and the last message, and it keeps
 * these in step with the server and the conversation store. Incoming items arrive through
 * onMessage, onEvent and onTextMessage; each of these updates the view, the last message and the
 * store, and may sound an alert. handleCommand maps menu command strings to actions. Most state
 * changes end in refreshUi, which repaints the list item, the detail panel and the message box,
 * and many of them persist the chat through ConversationStore.saveChat.
 */
import java.util.Vector;

public class ChatRoom2 extends ContactEntry implements RoomInfo, ActionListener {
   protected long lastSeen;
   protected ChatView chatView;
   protected ContactListItem contentPanel;
   /**
    * Set on the first Open Chat or Chat command, so sendCwo goes out only once for each contact
    * object.
    */
   protected boolean opened;
   /**
    * Priorities ranked by position: 7 outranks 4, which outranks 6, then 3, then 5, and -1 comes
    * last. setStatusPriority compares these positions.
    */
   private static final int[] STATUS_PRIORITIES = new int[]{7, 4, 6, 3, 5, -1};
   /**
    * -1 means no pending status. clearStatus resets the value to -1, and isOpen and getCount test
    * for it.
    */
   protected int statusPriority = -1;
   protected boolean selected;
   /**
    * This flag is set when a media item or an incoming notice arrives while the chat view is not
    * shown, and cleared when the chat is closed or cleared. isEnabled returns it, and every change
    * is passed to ConversationStore.updateUnread.
    */
   protected boolean online;
   protected ChatMessage lastMessage;

   public ChatRoom2(String id, String name, FriendGroup group, int kind, String statusMessage, long stamp, short flags) {
      super(id, name, group, kind, stamp, flags, (char)85, statusMessage);
      // The view is a ContactItem, which applyStatusCode later casts back to load the avatar.
      this.view = new ContactItem(this);
   }

   /**
    * Returns the full id, which StatusTicker uses as the key for this chat's typing notice.
    */
   public final String getName() {
      return this.getFullId();
   }

   public ContactListItem getDetail() {
      if(this.contentPanel == null) {
         this.contentPanel = new ContactListItem(this);
      }

      return this.contentPanel;
   }

   /**
    * The view is built on first request: it shows the welcome text, the status and the menu, then
    * replays cached messages through loadMessages. onMessage and onTextMessage rely on this to
    * create the view on demand.
    */
   public final ChatView getScreen() {
      if(!this.hasScreen()) {
         this.chatView = new ChatView(this);
         this.chatView.showWelcome();
         this.chatView.updateStatus();
         this.refresh();
         this.loadMessages();
      }

      return this.chatView;
   }

   public void refresh() {
      if(this.hasScreen()) {
         // The menu is cleared first so that repeated calls do not duplicate its entries.
         this.chatView.clearMenuItems();
         this.chatView.addMenuItem("Write Message");
         this.chatView.addMenuItem("Clear Messages");
      }
   }

   public boolean hasScreen() {
      return this.chatView != null;
   }

   /**
    * The argument is not read; the call closes the chat. It clears the unread flag and the status
    * priority, drops cached messages and shares, unregisters the view from the connection and the
    * store, and nulls both panels so the next getScreen builds them again.
    */
   public void setFlag(boolean flag) {
      this.setOnline(false);
      this.clearStatus();
      this.detachFromList();
      ServerConnection.getInstance().removeListener(this.chatView);
      ConversationStore.getInstance().removeItem(this);
      this.contentPanel = null;
      this.chatView = null;
   }

   public void setSelected(boolean value) {
      // Only a real change updates the status line and repaints.
      if(value != this.selected) {
         this.selected = value;
         if(this.hasScreen()) {
            this.getScreen().updateStatus();
         }

         this.refreshUi();
      }
   }

   public boolean isActive() {
      return this.selected;
   }

   public void setOnline(boolean value) {
      // The change check makes the group highlight, the unread update and the save happen once per
      // transition.
      if(this.online != value) {
         this.online = value;
         if(this.group != null) {
            this.group.setHighlighted(value);
         }

         this.refreshUi();
         ConversationStore.getInstance().updateUnread(value);
         ConversationStore.getInstance().saveChat(this);
      }
   }

   public void clearStatus() {
      // The chat is saved only when a priority was actually set.
      if(this.getStatusPriority() != -1) {
         this.setStatusPriority(-1);
         ConversationStore.getInstance().saveChat(this);
      }
   }

   public void setLastSeen(long time) {
      this.lastSeen = time;
   }

   public boolean applyStatusCode(char code, long time) {
      boolean changed = false;
      switch(code) {
      case 'A':
         if(!this.isAvailable()) {
            changed = true;
         }

         this.status = code;
         break;
      case 'B':
         if(this.status != code) {
            this.status = code;
            changed = true;
         }

         this.setSelected(false);
         break;
      case 'D':
         if(!this.isUnavailable()) {
            changed = true;
         }

         this.status = code;
         this.setSelected(false);
         break;
      case 'I':
         if(!this.isAvailable()) {
            changed = true;
         }

         this.status = code;
         this.lastSeen = time;
         this.setSelected(false);
         break;
      case 'R':
         if(this.status != code) {
            this.status = code;
            changed = true;
         }

         this.lastSeen = time;
         this.setSelected(false);
         break;
      case 'U':
         if(!this.isUnavailable()) {
            changed = true;
         }

         this.status = code;
         this.lastSeen = time;
         this.setSelected(false);
         break;
      case 'X':
         if(!this.isUnavailable()) {
            changed = true;
         }

         this.status = code;
         this.setSelected(false);
      }

      if(this.chatView != null) {
         // Through getStatusName, the box shows last-seen text when the contact is offline and the
         // status label otherwise.
         this.chatView.getMessageBox().setText(this.getStatusName(), 0);
      }

      ((ContactItem)this.view).loadAvatar();
      this.refreshUi();
      this.refreshCurrentScreen();
      return changed;
   }

   protected void refreshCurrentScreen() {
      // Only a profile screen that is current and showing this contact is refreshed.
      if(AppServices.getScreen().getCurrentScreen() instanceof ProfileScreen2) {
         ProfileScreen2 profile = (ProfileScreen2)AppServices.getScreen().getCurrentScreen();
         if(profile.isShowingContact(this)) {
            profile.refreshProfile();
         }

      }
   }

   public void renameContact(String newName, boolean notifyServer) {
      // Nothing happens when the name is unchanged. Otherwise the server is told only if
      // notifyServer is set, and the chat is always saved.
      if(!newName.equals(this.getDisplayName())) {
         super.setDisplayName(newName);
         if(notifyServer) {
            ServerConnection.getInstance().sendRc(this.getFullId(), newName);
         }

         if(this.hasScreen()) {
            this.getScreen().getMessageBox().update();
         }

         this.refreshUi();
         ConversationStore.getInstance().saveChat(this);
      }

   }

   public void setGroupId(long groupId) {
      // Both this setter and setFlags persist the chat after the superclass update.
      super.setGroupId(groupId);
      ConversationStore.getInstance().saveChat(this);
   }

   public void setFlags(short flags) {
      super.setFlags(flags);
      ConversationStore.getInstance().saveChat(this);
   }

   public void removeFromList(boolean notifyRd, boolean notifyRb) {
      // The local entry is removed first. sendRd and sendRb then go out independently, each
      // according to its own flag.
      ContactEntry.remove(this.getFullId());
      if(notifyRd) {
         ServerConnection.getInstance().sendRd(this.getFullId());
      }

      if(notifyRb) {
         ServerConnection.getInstance().sendRb(this.getFullId());
      }

   }

   public void removeContact(boolean notifyServer) {
      this.removeFromList(notifyServer, false);
   }

   /**
    * Dispatches by exact command string. New Chat, Join 2go Room and New Private Room go to the
    * chats screen. Open Chat and Chat show the chat view and send sendCwo only on the first
    * opening. Strings that match no branch do nothing.
    */
   public void handleCommand(String command) {
      if(!"New Chat".equals(command) && !"Join 2go Room".equals(command) && !"New Private Room".equals(command)) {
         if(!"Open Chat".equals(command) && !"Chat".equals(command)) {
            if("View Profile".equals(command)) {
               ProfileScreen2 profile = new ProfileScreen2();
               // The profile is shown in a loading state, and the request is sent only while the
               // connection is active.
               profile.setLoading(true);
               profile.showContact(this);
               if(ServerConnection.getInstance().isActive()) {
                  ServerConnection.getInstance().sendPg(this.getFullId());
               }
            } else if("Remove Friend".equals(command)) {
               // When checkReady fails, no removal form is shown.
               if(!ServerConnection.getInstance().checkReady()) {
                  return;
               }

               (new RemoveFriendForm(this)).showScreen();
            } else {
               int index;
               // Move Friend lists every group except Friend Requests with a RenameListener, which
               // moves the contact to the tapped group's name. The list ends with a Create new
               // group entry.
               if("Move Friend".equals(command)) {
                  ListScreen2 moveScreen = new ListScreen2("Move Friend");
                  AddGroupListener addGroupListener = new AddGroupListener(this);
                  RenameListener moveListener = new RenameListener(this);
                  TextItem2.create("Move friend to:", moveScreen);
                  Object previous = null;

                  for(index = 0; index < FriendGroup.size(); ++index) {
                     FriendGroup target = FriendGroup.getGroup(index);
                     if(!StringUtil.equalsIgnoreCase(target.getName(), "Friend Requests")) {
                        moveScreen.appendItem(new CheckItem(target.getName(), "Move", 23, moveListener));
                     }
                  }

                  moveScreen.appendItem(new SeparatorItem());
                  moveScreen.appendItem(new CheckItem("Create new group", "New Group", 11, addGroupListener));
                  moveScreen.setParentScreen(Ads.contactsForm);
                  moveScreen.showScreen();
               } else if("Write Message".equals(command)) {
                  this.getScreen().openInput();
               } else if("Rename Friend".equals(command)) {
                  Ads.showRenameForm(this);
               } else if("Close Chat".equals(command)) {
                  // Close Chat runs setFlag, whose argument is ignored.
                  this.setFlag(false);
               } else if("Clear Messages".equals(command)) {
                  ClearChatConfirm confirm = new ClearChatConfirm(this);
                  // The chat is cleared only when the dialog's Continue key runs ClearChatConfirm.
                  ListScreen2.showDialog(new NavigationForm(confirm, "Clear Messages?", "This conversation\'s history will be removed from your phone."));
               } else if("Add Friend".equals(command)) {
                  // Add Friend is forwarded to the contact's group.
                  this.group.handleCommand(command);
               } else if("Add Again".equals(command)) {
                  ServerConnection.getInstance().sendFlag(this.getFullId(), (char)83);
               } else if("Resend failed messages".equals(command) && ServerConnection.getInstance().checkReady() && ServerConnection.getInstance().isSyncEnabled()) {
                  MessageCache.flushPending();
               }
            }
         } else {
            this.getScreen().showScreen();
            if(!this.opened) {
               this.opened = true;
               ServerConnection.getInstance().sendCwo(this.getFullId());
            }
         }
      } else {
         ChatsScreen.handleMenu(command);
      }

   }

   /**
    * CreateGroupListener reads the name field when Add is pressed. The dialog returns to the
    * contacts form as its parent.
    */
   private void showAddGroupDialog() {
      TextFieldItem nameField = new TextFieldItem("New Group Name:", 20, null, AppCommandHandler.getInstance());
      nameField.setLabelVisible(true);
      CreateGroupListener createListener = new CreateGroupListener(this, nameField);
      ListScreen2 dialog = new ListScreen2("Add Group");
      dialog.appendItem(nameField);
      dialog.appendItem(new TextButton("Add", createListener));
      dialog.setParentScreen(Ads.contactsForm);
      dialog.showScreen();
   }

   /**
    * Clears the unread flag and the last message, and drops cached messages and share items owned
    * by this id. The view and the store registration are kept, so ClearChatConfirm can still empty
    * the view afterwards.
    */
   private void detachFromList() {
      this.setOnline(false);
      this.setLastMessage(null);
      MessageCache.removeChatCache(this);
      ShareItem.removeByOwner(this.getFullId());
   }

   public void onSelect() {
      this.handleCommand("Open Chat");
   }

   /**
    * Ends this chat's typing notice without sending the stop signal, then sends the text as a
    * notice through MessageCache. onResult instead ends the notice and sends the stop signal.
    */
   public void onResultMessage(Object source, String text) {
      StatusTicker.removeNotice(this, false);
      MessageCache.sendNotice(this, text);
   }

   public void onResult(Object source) {
      StatusTicker.removeNotice(this, true);
   }

   public void rename(String newName) {
      this.renameContact(newName, true);
   }

   /**
    * Returns null unless the contact is offline, so getStatusName falls back to the status label.
    * With no last-seen time yet, a hidden contact triggers a sendPrr request and null is returned.
    * Otherwise the elapsed time from now to lastSeen is formatted.
    */
   public String getLastSeenText() {
      if(!this.isOffline()) {
         return null;
      } else if(this.lastSeen == 0L) {
         if(this.isHidden()) {
            ServerConnection.getInstance().sendPrr(this.getFullId());
         }

         return null;
      } else {
         return "Last seen " + StringUtil.formatElapsed(System.currentTimeMillis(), this.lastSeen);
      }
   }

   /**
    * Replays cached messages into a freshly built view, and only for listed contacts. Types 1, 2,
    * 14 and 15 go through onItemChanged. Types 3 to 7 become prompt items, with a type 5 prompt
    * added only when its text is not blank. Other types are skipped. The last cached message
    * becomes lastMessage whatever its type.
    */
   private void loadMessages() {
      if(this.isListed()) {
         Vector messages = MessageCache.getMessages(this);
         if(messages.isEmpty()) {
            return;
         }

         ChatMessage message = null;

         for(int i = 0; i < messages.size(); ++i) {
            message = (ChatMessage)messages.elementAt(i);
            switch(message.getType()) {
            case 1:
            case 2:
            case 14:
            case 15:
               this.chatView.onItemChanged((ScreenBase)message);
               break;
            case 3:
               this.chatView.appendItem(PromptItem.createNewProfilePhoto());
               break;
            case 4:
               this.chatView.appendItem(PromptItem.createRelationship(message.getText()));
               break;
            case 5:
               if(!StringUtil.isBlank(message.getText())) {
                  this.chatView.appendItem(PromptItem.createStatus(message.getText()));
               }
               break;
            case 6:
               this.chatView.appendItem(PromptItem.createDisplayName(message.getText()));
               break;
            case 7:
               this.chatView.appendItem(PromptItem.createNewAlbumPhoto());
            }
         }

         this.setLastMessage(message);
         this.chatView.setCloseWhenEmpty(false);
      }

   }

   public void onLoaded(long time, char code, PixelImage data) {
      // Code 84 is passed to the superclass and repainted. Code 77 opens a screen titled with the
      // display name that shows the image, returning to whatever screen was current. Other codes
      // are ignored.
      if(code == 84) {
         super.onLoaded(time, code, data);
         this.refreshUi();
      } else if(code == 77) {
         ListScreen2 infoScreen = new ListScreen2(this.getDisplayName());
         infoScreen.setParentScreen(AppServices.getScreen().getCurrentScreen());
         infoScreen.appendItem(new IconItem(data));
         infoScreen.showScreen();
      }

   }

   public void refreshUi() {
      if(this.view != null) {
         this.view.repaint();
      }

      this.refreshMessagePanel();
      if(this.hasScreen()) {
         this.getScreen().getMessageBox().repaint();
      }

   }

   public String getStatusName() {
      String lastSeenText = this.getLastSeenText();
      return lastSeenText == null?StringUtil.getStatusLabel(this.status):lastSeenText;
   }

   public char getStatusCode() {
      return this.status;
   }

   public String getOwner() {
      return this.getDisplayName();
   }

   public ChatMessage getLastMessage() {
      return this.lastMessage;
   }

   public void setLastMessage(ChatMessage message) {
      // The panel refreshes only on a real change. Two non-null messages with the same id count as
      // unchanged, while null on either side always replaces the stored message.
      if(this.lastMessage == null || message == null || this.lastMessage.getId() != message.getId()) {
         this.lastMessage = message;
         this.refreshMessagePanel();
      }

   }

   private void refreshMessagePanel() {
      // Fields 1 and 0 are updated only once the detail panel exists, so this path never creates
      // it.
      if(this.contentPanel != null) {
         this.getDetail().updateField(1);
         this.getDetail().updateField(0);
         this.contentPanel.repaint();
      }

   }

   public String getKey() {
      // getKey, getStamp and getSize describe the chat through its last message: its text, time
      // and progress. Each gives null or -1 when there is no last message. getSize also gives -1
      // when the store does not hold this chat.
      return this.getLastMessage() == null?null:this.getLastMessage().getText();
   }

   public long getStamp() {
      return this.getLastMessage() == null?-1L:this.getLastMessage().getTime();
   }

   public int getSize() {
      if(!this.isRegisteredWithServer()) {
         return -1;
      } else {
         return this.getLastMessage() == null?-1:this.getLastMessage().getProgress();
      }
   }

   public int getTimeout() {
      return -1;
   }

   public String getLabel() {
      return StringUtil.isBlank(this.statusText)?StringUtil.getStatusLabel(this.status):this.statusText;
   }

   public boolean isEnabled() {
      return this.online;
   }

   public boolean isLocked() {
      return false;
   }

   /**
    * Returns 10 while the unread flag is set. Otherwise the status priority is mapped: 3, 6 and 7
    * give 27, 4 gives 29, 5 gives 28, and anything else gives -1.
    */
   public int getCount() {
      if(this.isEnabled()) {
         return 10;
      } else {
         switch(this.getStatusPriority()) {
         case 3:
         case 6:
         case 7:
            return 27;
         case 4:
            return 29;
         case 5:
            return 28;
         default:
            return -1;
         }
      }
   }

   public int getX2() {
      return ThemeManager.getTextColor();
   }

   public int getY2() {
      return ThemeManager.getTextColor();
   }

   public void setStatusPriority(int priority) {
      if(priority == -1) {
         this.statusPriority = -1;
         this.refreshUi();
      } else {
         // A lower position in STATUS_PRIORITIES wins; a weaker status never replaces a stronger one.
         int currentRank = StringUtil.indexOf(STATUS_PRIORITIES, this.statusPriority);
         int newRank = StringUtil.indexOf(STATUS_PRIORITIES, priority);
         // Example: with 4 stored (position 1), a new 6 (position 2) is dropped, but a new 7
         // (position 0) replaces it. With -1 stored (position 5), any listed priority is taken.
         if(currentRank < newRank) {
            return;
         }

         this.statusPriority = priority;
         this.refreshUi();
      }

   }

   public boolean isOpen() {
      // A chat counts as open while it is unread or while any status priority is pending.
      return this.isEnabled()?true:this.getStatusPriority() != -1;
   }

   public void copyFrom(ChatRoom2 other) {
      // Takes over the other contact's chat view, building it first if it has none, and points
      // that view at this contact.
      this.chatView = other.getScreen();
      this.chatView.setContact(this);
      this.refresh();
   }

   protected boolean isRegisteredWithServer() {
      return ConversationStore.getInstance().containsChat(this);
   }

   public void onMessageChanged(ChatMessage message) {
      // Only a change to the message currently held as last refreshes the panel.
      if(this.getLastMessage() != null && this.getLastMessage().getId() == message.getId()) {
         this.refreshMessagePanel();
      }
   }

   /**
    * Each step runs in its own try block, so a failure in one step still lets the later steps run
    * and the main screen be notified.
    */
   public void onMessage(ScreenBase item) {
      try {
         if(item instanceof MediaItemBase) {
            this.setSelected(false);
         }
      } catch (Throwable ignored) {
         ;
      }

      try {
         // When the view exists or the contact is visible, the item is delivered to the view.
         // Otherwise only getScreen is called, which builds the view from the message cache.
         if(this.hasScreen() || this.isVisible()) {
            this.getScreen().onItemChanged(item);
         } else {
            this.getScreen();
         }
      } catch (Throwable ignored) {
         ;
      }

      try {
         this.getScreen().setCloseWhenEmpty(false);
         // An unseen media item sets the unread flag.
         if(!this.getScreen().isShown() && item instanceof MediaItemBase) {
            this.setOnline(true);
         }
      } catch (Throwable ignored) {
         ;
      }

      try {
         // The cast fails for items that are not ChatMessage, and the catch then leaves
         // lastMessage unchanged.
         this.setLastMessage((ChatMessage)item);
      } catch (Throwable ignored) {
         ;
      }

      try {
         ConversationStore.getInstance().addItem(this);
      } catch (Throwable ignored) {
         ;
      }

      try {
         // The alert sounds for a media item only while the view is hidden and either the contact
         // is not visible or isRecent reports false.
         if(item instanceof MediaItemBase && !this.getScreen().isShown() && (!this.isVisible() || !ServerConnection.getInstance().isRecent())) {
            Settings.playAlert(1, 1);
         }
      } catch (Throwable ignored) {
         ;
      }

      AppServices.getScreen().notifyMain();
   }

   public void onEvent(TextInputItem event, boolean alert) {
      // While the view shows message history, the event neither raises the status priority nor
      // sounds the alert.
      if(!this.isMessageHistory()) {
         this.setStatusPriority(event.getType());
      }

      // The event is cached with the flag true and becomes the last message only when the store
      // holds this chat.
      if(this.isRegisteredWithServer()) {
         MessageCache.addMessage(this, event, true);
         this.setLastMessage(event);
      } else {
         MessageCache.addMessage(this, event, false);
      }

      if(this.hasScreen()) {
         this.getScreen().appendItem(event.getFilter());
      }

      this.refreshUi();
      this.refreshCurrentScreen();
      if(alert && !this.isMessageHistory()) {
         Settings.playAlert(9, 1);
      }

   }

   /**
    * Shows the notice in the view, building the view if needed, and records a system message with
    * the current time as the last message. An incoming notice that is not on screen sets the
    * unread flag and plays alert 3. Outgoing notices do neither.
    */
   public void onTextMessage(ShareItem notice) {
      this.getScreen().appendItem(notice.getMenu());
      this.getScreen().setCloseWhenEmpty(false);
      if(!this.getScreen().isShown() && !notice.isOutgoing()) {
         this.setOnline(true);
      }

      ChatMessage message = ChatMessage.createSystemMessage(this, notice.getText(), System.currentTimeMillis());
      this.setLastMessage(message);
      ConversationStore.getInstance().addItem(this);
      if(!notice.isOutgoing() && !this.getScreen().isShown()) {
         Settings.playAlert(3, 1);
      }

      AppServices.getScreen().notifyMain();
   }

   public int getStatusPriority() {
      return this.statusPriority;
   }

   public boolean isMessageHistory() {
      return this.hasScreen() && this.chatView.isMessageHistory();
   }

   /**
    * Static entry points that let the listener classes reach the private add-group dialog and the
    * detach steps.
    */
   static void triggerAddGroup(ChatRoom2 contact) {
      contact.showAddGroupDialog();
   }

   static void triggerDetach(ChatRoom2 contact) {
      contact.detachFromList();
   }
}
