/**
 * The friends list screen. buildItems fills it with an add-friends entry, then the friend request
 * group and its requests, then every other group header followed by its members, and finally an
 * expandable hint when only temporary entries exist. Selection goes through handleCommand or
 * onSelect: a focused hint toggles and the list is rebuilt in place, and otherwise the add form
 * opens. returnedFromChat records that the screen was entered from the chats screen, and goBack
 * resets it.
 */
public class FriendsScreen extends ListScreen implements CommandTarget {
   /**
    * Section 4 holds visible buddies and comes first. Sections 0 to 3 then take non-visible
    * buddies that are available, away, reachable and unavailable respectively.
    */
   private static final int[] SECTION_ORDER = new int[]{4, 0, 1, 2, 3};
   private boolean returnedFromChat;
   private FriendsItem emptyHint;

   public FriendsScreen() {
      super("Friends");
      this.emptyHint = new FriendsItem(this);
      this.emptyHint.setText("Your friends on Chatterly will appear here. Add friends by choosing the option above.");
   }

   public void buildItems() {
      this.appendItem(new AddFriendsItem("Find and add friends on Chatterly.", this));
      // Offline buddies are hidden only while connected and the device setting does not show
      // offline friends.
      boolean hideOffline = ServerConnection.getInstance().isActive() && !DeviceInfo.isShowOfflineFriends();
      int count = ContactEntry.size();
      FriendGroup requests = FriendGroup.findByName("Friend Requests");
      if(requests != null) {
         this.appendItem(requests.getMenu());
         if(requests.isOpen()) {
            for(int i = 0; i < count; ++i) {
               ContactEntry buddy = ContactEntry.getBuddyAt(i);
               // Only FriendRequest2 entries are listed under the request group, and only while
               // that group is open.
               if(buddy instanceof FriendRequest2) {
                  this.appendItem(buddy.getView());
               }
            }
         }
      }

      // Buddies of each group are listed section by section in SECTION_ORDER; the header shows reachable/total.
      for(int groupIndex = 0; groupIndex < FriendGroup.size(); ++groupIndex) {
         FriendGroup group = FriendGroup.getGroup(groupIndex);
         if(!group.isFriendRequestGroup()) {
            this.appendItem(group.getMenu());
            int reachable = 0;
            int total = 0;

            for(int section = 0; section < SECTION_ORDER.length; ++section) {
               for(int i = 0; i < count; ++i) {
                  ContactEntry buddy = ContactEntry.getBuddyAt(i);
                  // Pending buddies are skipped. Example: a non-visible away buddy passes only in
                  // section 1, while a visible buddy passes only in section 4 whatever its
                  // presence.
                  if(buddy != null && buddy.group == group && !buddy.isPending() && (SECTION_ORDER[section] != 4 || buddy.isVisible()) && (SECTION_ORDER[section] == 4 || !buddy.isVisible()) && (SECTION_ORDER[section] != 0 || buddy.isAvailable()) && (SECTION_ORDER[section] != 1 || buddy.isAway()) && (SECTION_ORDER[section] != 2 || buddy.isReachable()) && (SECTION_ORDER[section] != 3 || buddy.isUnavailable())) {
                     ++total;
                     // Reachable counts available, away or reachable buddies in any section,
                     // visible ones included.
                     if(buddy.isAvailable() || buddy.isAway() || buddy.isReachable()) {
                        ++reachable;
                     }

                     // Counting happens even for collapsed groups. A row is added only when the
                     // group is open and the buddy is not an offline buddy being hidden; an
                     // unavailable buddy whose isEnabled is true still shows.
                     if((!buddy.isUnavailable() || !hideOffline || buddy.isEnabled()) && group.isOpen()) {
                        this.appendItem(buddy.getView());
                     }
                  }
               }
            }

            // For 3 reachable out of 5 counted members the header prefix reads (3/5).
            group.getMenu().setPrefix("(" + reachable + "/" + total + ")");
         }
      }

      // The hint appears when every entry is temporary, which includes an empty list (0 equals 0).
      // Its long text row is added only when the hint is expanded.
      if(count == ContactEntry.getTemporaryCount()) {
         this.appendItem(this.emptyHint);
         if(this.emptyHint.isExpanded()) {
            TextItem3 label = new TextItem3("Your friends on Chatterly will appear here. Add friends by choosing the option above.");
            label.setPadding(2 + ThemeManager.getIconSize());
            this.appendItem(label);
         }
      }

   }

   public void showNotify() {
      // Opening the list clears the unseen-contacts mark before the base show logic runs.
      DeviceInfo.setUnseenContacts(false);
      super.showNotify();
   }

   public void handleCommand(String command) {
      // Any other command is treated as a tap that may toggle the hint.
      if("Add Friends".equals(command)) {
         this.onSelect();
      } else {
         this.handleEmptyHint();
      }

   }

   public void onSelect() {
      // A focused hint toggles instead of opening the add form. The form opens only when the
      // connection check passes.
      if(!this.handleEmptyHint()) {
         if(ServerConnection.getInstance().checkReady()) {
            AddFriendsForm.open(this).showScreen();
         }

      }
   }

   /**
    * Returns true when it handled the focused hint. In that case the list is cleared and rebuilt,
    * so the expanded text row appears or disappears, and focus returns to the hint.
    */
   public boolean handleEmptyHint() {
      if(this.getCurrentItem() == this.emptyHint) {
         this.emptyHint.toggleVisibility();
         this.clear();
         this.buildItems();
         this.focusItem(this.emptyHint);
         return true;
      } else {
         return false;
      }
   }

   public void showScreen() {
      // The check runs before super.showScreen changes the current screen, so it tests the screen
      // being left.
      if(AppServices.getScreen().getCurrentScreen() instanceof ChatsScreen) {
         this.returnedFromChat = true;
      }

      super.showScreen();
   }

   public boolean isReturnedFromChat() {
      return this.returnedFromChat;
   }

   public void setReturnedFromChat(boolean value) {
      this.returnedFromChat = value;
   }

   public void goBack() {
      this.returnedFromChat = false;
      super.goBack();
   }
}
