/**
 * A friend request with type -3 whose selection starts select mode on its row's parent instead of
 * opening the profile.
 */
public class PriorityFriendRequest extends FriendRequest2 {
    protected PriorityFriendRequest(String uid, String dname) {
        super(uid, dname);
        super.type = -3;

    }

    public void onSelect() {
        super.view.parent.startSelectMode();
    }
}
