import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 43: send a friend request to a room user from his rooms profile. */
public class RoomFriendRequestTest {

    @Test
    public void sendAFriendRequestFromARoomProfile() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567,carol:1111:0831111111");
        Peer carol = RoomSteps.joinLobbyAfterCarol();
        AppRun.menu("Show Users");
        AppRun.waitText("text=carol");
        AppRun.select("carol");
        AppRun.waitScreen(ProfileScreen2.class);
        AppRun.waitText("2go Rooms Information");

        AppRun.menu("Send Friend Request");
        AppRun.waitServer("< CCS|\\x1frooms\\x1fChat\\x1fLobby|carol");
        carol.waitFor("CCS|\u001frooms\u001fChat\u001fLobby|alice|alice");
        // Carol gets both the request and its notice text.
        String request = carol.waitFor("CRPG|alice@");
        assertTrue(request, request.indexOf("alice would like to add you as a friend.") >= 0);
        AppRun.waitScreen(ImageScreen.class);

        // a user who left the room meanwhile: the server refuses, the app says so
        AppRun.select("carol");
        AppRun.waitScreen(ProfileScreen2.class);
        AppRun.waitText("2go Rooms Information");
        carol.send("CRP", RoomSteps.LOBBY);
        AppRun.waitServer("|*|carol has left");
        AppRun.menu("Send Friend Request");
        // The server refuses with CCSR, and the app shows that as text.
        AppRun.waitServer("> CCSR|");
        AppRun.waitText("That user is no longer in");
    }
}
