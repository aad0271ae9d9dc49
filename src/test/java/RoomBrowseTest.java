/*
 * Opens the rooms list, reads the "About 2go Rooms" text sent by the server, then joins Music /
 * Hip Hop and checks the request sent, the panel title, the topic line and the joined flag in the
 * conversation store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 40: browse the room categories, read "About 2go Rooms", join a room. */
public class RoomBrowseTest {

    @Test
    public void browseCategoriesReadAboutAndJoinARoom() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.login("0821234567", "1234");
        RoomSteps.openRooms();
        String rooms = AppRun.text();
        // The list must offer the About entry and both the Music and Sport categories.
        assertTrue(rooms, rooms.indexOf("About 2go Rooms") >= 0 && rooms.indexOf("Music") >= 0
            && rooms.indexOf("Sport") >= 0);

        AppRun.select("About 2go Rooms");
        AppRun.waitServer("> CRAR|");
        AppRun.waitDialog();
        assertTrue(AppRun.text(), AppRun.text().indexOf("Rooms are public chats") >= 0);
        AppRun.key(AppRun.LEFT_SOFT);

        ChatPanel room = RoomSteps.join("Music", "Hip Hop");
        AppRun.waitServer("< CRJ|\\x1frooms\\x1fMusic\\x1fHip Hop");
        assertEquals("Hip Hop", room.getTitle());
        AppRun.waitText("Topic is: Welcome to Hip");
        assertTrue(ConversationStore.getInstance().findRoom("\u001frooms\u001fMusic\u001fHip Hop").isJoined());
    }
}
