/*
 * Keeps named contact groups in one static Vector that sortGroups orders by case-insensitive name,
 * with "Friend Requests" pinned first. Groups are made only through getOrCreate, so each name
 * appears at most once, ignoring case. Each group owns an ExpandableItem menu whose labels come
 * back to handleCommand. Renames, removals and open-state changes are sent to the server through
 * sendRn where needed, persisted with DeviceInfo.saveGroups and shown by rebuilding the contacts
 * form.
 */
import java.util.Vector;

public final class FriendGroup implements CommandTarget, Sortable {
    
    /**
     * Shared by all groups; order is fixed only when sortGroups runs.
     */
    private static final Vector groups = new Vector();

    private boolean open;
    private boolean highlighted;

    private String name;
    private ExpandableItem menu;

    /**
     * Private, so getOrCreate is the only way in, and it adds and sorts the new group.
     */
    private FriendGroup(String name) {
        this.name = name;
        menu = new ExpandableItem(this);
        menu.addMenuLabel("Show/Hide");
        menu.addMenuLabel("Add Friend");
        // The two built-in groups get no remove or rename entries; this check is case-sensitive,
        // unlike findByName.
        if (name.equals("Friends") == false && name.equals("Friend Requests") == false) {
            menu.addMenuLabel("Remove Group");
            menu.addMenuLabel("Rename Group");
        }
        
        // Restores the saved expanded state for this name.
        open = DeviceInfo.isGroupOpen(name);
    }

    public ExpandableItem getMenu() {
        return menu;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String value) {
        
        // The server is told old name to new name before the local name changes.
        ServerConnection.getInstance().sendRn(name, value);
        name = value;
        
        // Order depends on the name, so the list is re-sorted after a rename.
        sortGroups();
        Ads.contactsForm.rebuild();
        DeviceInfo.saveGroups();
    }
    
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean value) {
        // Skips saving and rebuilding when the state is unchanged.
        if (open != value) {
            open = value;
            DeviceInfo.saveGroups();
            Ads.contactsForm.rebuild();
        }
    }

    public void handleCommand(String cmd) {
        // Reference comparison works because the menu labels are the same interned literals added
        // in the constructor.
        if (cmd == "Show/Hide") {
            setOpen(!open);
        }
        else if (cmd == "Add Friend") {
            if (ServerConnection.getInstance().checkReady()) {
                AddFriendsForm form = AddFriendsForm.open(AppServices.getScreen().getCurrentScreen());
                // Preselects this group in the add-friend picker.
                form.picker.setGroup(name);
                form.showScreen();
            }
        }
        else if (cmd == "Remove Group") {
            remove(this);
            Ads.contactsForm.rebuild();
        }
        else if (cmd == "Rename Group") {    
            Ads.showRenameForm(this);
        }
    }
    
    public void setHighlighted(boolean value) {
        if (value) {
            highlighted = true;
        }
        else {
            // Clearing leaves the highlight on when ContactEntry.hasContactInGroup reports true
            // for this group.
            highlighted = ContactEntry.hasContactInGroup(this);
        }
        menu.repaint();
    }
    
    public void onSelect() {
        handleCommand("Show/Hide");
    }
    
    // Public API
    
    public static boolean containsName(String name) {
        
        for (int i = 0; i < size(); i++) {
            // Case-sensitive suffix match, so "Work" also matches a group named "Old Work";
            // findByName is the exact, case-insensitive lookup.
            if (getGroup(i).getName().endsWith(name))
                return true;
        }
        return false;
    } 
    
    /**
     * @return group or <tt>null</tt>.
     */
    public static FriendGroup getGroup(int index) {
        if (index >= 0 && index < size())
            return (FriendGroup)groups.elementAt(index);
        
        return null;
    }
    
    /**
     * @return group or <tt>null</tt>.
     */
    public static FriendGroup findByName(String name) {
        for (int i = 0; i < size(); i++) {
            FriendGroup item = (FriendGroup)groups.elementAt(i);
            if (StringUtil.equalsIgnoreCase(item.name, name))
                return item;
        }
        
        return null;
    }
    
    /**
     * Returns the group for the given name, creating it as necessary.
     */
    public final static FriendGroup getOrCreate(String name) {
        // Lookup ignores case, so asking for "friends" while "Friends" exists returns the existing
        // group.
        FriendGroup group = findByName(name);
        if (group == null) {
            group = new FriendGroup(name);
            groups.addElement(group);
            sortGroups();
        }
        return group;
    }
    
    /**
     * Removes given group from local list, migrates the corresponding contacts
     * into the default group & notifies the server.
     * @param c_group
     */
    public final static void remove(FriendGroup c_group) {
        // The server is asked to rename the group to "Friends", and local contacts are moved there
        // to match.
        ServerConnection.getInstance().sendRn(c_group.getName(), "Friends");
        
        int size = ContactEntry.size();
        for (int i = 0; i < size; i++) {
            ContactEntry contact = ContactEntry.getBuddyAt(i);
            if (contact.group == c_group)
                contact.setGroupName("Friends", false);
        }
        
        groups.removeElement(c_group);
        Ads.contactsForm.rebuild();
        DeviceInfo.saveGroups();
    }
    
    public final static int size() {
        return groups.size();
    }

    public final static void clear() {
        groups.removeAllElements();
    }
    
    public static void sortGroups() {
        // Sorts using compareTo, i.e. by lowercased name.
        StringUtil.sort(groups);
        
        FriendGroup friendRequestGroup = findByName("Friend Requests");
        if (friendRequestGroup != null) {
            groups.removeElement(friendRequestGroup);
            // Moves "Friend Requests" to index 0 whatever its alphabetical place.
            groups.insertElementAt(friendRequestGroup, 0);
        }
    }

    public int compareTo(Object other) {
        // Any group sorts before null.
        if (other == null)
            return -1;

        return name.toLowerCase().compareTo(((FriendGroup)other).name.toLowerCase());
    }

    public boolean hasHighlight() {
        // A highlight shows only while the group is collapsed.
        return !open && highlighted;
    }
    
    public boolean isPendingRequests() {
        return !open && StringUtil.equalsIgnoreCase(getName(), "Friend Requests");
    }
    
    public boolean isFriendRequestGroup() {
        return this == findByName("Friend Requests");
    }

}
