/*
 * Tests adding friends from the phone's address book. Setup writes three contacts to a temporary
 * file named by the pim.contacts property and starts the app with alice friends only with bob. It
 * then logs dave and erin in, keeping their connections, and logs alice in. The first test ticks
 * Dave and Zed Nobody, whose number belongs to no seeded user. It checks the logged upload, dave's
 * binary frame, alice's outgoing request and a sent count of 1. The second pushes a server prompt
 * to alice and accepts it; erin then gets a binary frame of type 10 and alice's outgoing list
 * names erin.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.FriendProbe;
import chatserver.PushProbe;

/**
 * Jobs 19 and 20: add or invite friends ticked in the phone's address book (the PIM stand-in's file), and the
 * server's contact-match prompt whose "Continue" uploads the address book.
 */
public class PhonebookTest {

    private static Peer dave;
    private static Peer erin;

    @BeforeClass
    public static void logIn() throws Exception {
        File contacts = File.createTempFile("contacts", ".txt");
        contacts.deleteOnExit();
        FileWriter out = new FileWriter(contacts);
        out.write("Dave,0842222222\nZed Nobody,0899999999\nErin,0851234567\n");
        out.close();
        // The property points the app's address book at this file, and it is set before the app
        // starts.
        System.setProperty("pim.contacts", contacts.getPath());
        AppRun.start("--users", "alice:1234:0821234567,bob:5678:0827654321,dave:2222:0842222222,erin:3333:0851234567",
            "--friends", "alice-bob");
        new Peer("bob", "5678");
        dave = new Peer("dave", "2222");
        erin = new Peer("erin", "3333");
        AppRun.login("0821234567", "1234");
    }

    @Test
    public void tickedPhonebookContactsAreAddedOrInvited() throws Exception {
        MenuSteps.openFriends("[C bob A]");
        AppRun.focusRow("[AddFriendsItem");
        AppRun.key(AppRun.FIRE);
        AppRun.select("From Phonebook");
        AppRun.waitScreen(AddFriendsScreen.class);
        assertTrue(AppRun.text(), AppRun.text().matches("(?s).*Dave .*Zed Nobody .*Erin .*"));
        AppRun.select("Dave");
        AppRun.select("Zed Nobody");
        AppRun.select("Submit");
        String uip = AppRun.waitServer("< UIP|");
        // Each ticked contact is sent as its name, a space, the text \x03 and its number, with
        // contacts separated by '|'; Erin, unticked, is absent.
        assertTrue(uip, uip.endsWith("< UIP|Dave \\x030842222222|Zed Nobody \\x030899999999"));
        dave.waitFor("BIN 10");
        assertTrue(FriendProbe.outgoing("alice"), FriendProbe.outgoing("alice").indexOf("dave") >= 0);
        AppRun.waitText("Friend requests sent: 1.");
    }

    @Test
    public void theServersContactMatchPromptUploadsThePhonebook() throws Exception {
        PushProbe.send("alice", "UAP");
        AppRun.waitFor("the prompt", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polling also dismisses any other dialog until the PendingActionScreen prompt is
                // the one shown.
                if (AppRun.dialog() != null && !(AppRun.dialog() instanceof PendingActionScreen)) {
                    AppRun.key(AppRun.LEFT_SOFT); // an earlier answer still shown over the screen
                }
                return AppRun.dialog() instanceof PendingActionScreen;
            }
        });
        assertTrue(AppRun.text(), AppRun.text().replace('\n', ' ').matches(".*can search your.*phone contacts.*"));
        AppRun.key(AppRun.LEFT_SOFT);
        String uap = AppRun.waitServer("< UAP|");
        // Accepting the prompt uploads the book rather than only ticked rows, and the line must
        // end with Erin's entry, the last one in the file.
        assertTrue(uap, uap.endsWith("|Erin \\x030851234567"));
        erin.waitFor("BIN 10");
        assertTrue(FriendProbe.outgoing("alice"), FriendProbe.outgoing("alice").indexOf("erin") >= 0);
    }
}
