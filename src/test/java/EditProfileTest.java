/*
 * Tests alice's profile edits against one server and one peer client. home() starts them a single
 * time for the whole class, and every test then goes back to the main menu, so values one test
 * stores stay on the server for the next. Helpers open a profile entry, wait for its form to load,
 * pick drop-down options and poll the server's stored field by index. Each test checks the PFU
 * lines alice sends, the profile text shown afterwards and, for display name and relationship, the
 * DNUT or RSUT line bob receives after the lines he already had.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 14: alice edits her profile fields under My Profile, Edit Profile (display name, location, birthday, gender,
 * relationship and looking for), and sets the display name the server asks for; an empty display name is refused.
 * The server keeps each new value, the profile shows it, and her friend bob (a peer client) is told of the new
 * display name and relationship status.
 */
public class EditProfileTest {

    /**
     * Shared by all tests. It is null until the first home() call, which starts the server, logs
     * in and creates the peer.
     */
    private static Peer bob;

    /**
     * The lock and the null check make the start, the login and the peer happen only once, even if
     * several test threads call this together.
     */
    private static synchronized void home() throws Exception {
        if (bob == null) {
            AppRun.start("--users", "alice:1234:0821234567:F:1990-6-15,bob:5678:0827654321:M:1988-11-2", "--friends", "alice-bob");
            AppRun.login("0821234567", "1234");
            bob = new Peer("bob", "5678");
        }
        MenuSteps.home();
    }

    /** From the main menu: My Profile, then Edit Profile, then the entry of the given label. */
    private static void edit(String entry) throws Exception {
        home();
        AppRun.select("My Profile");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.menu("Edit Profile");
        AppRun.waitScreen(EditProfileMenu.class);
        AppRun.select(entry);
    }

    /** Waits until the form shows its fields (the server's field modes and values have arrived). */
    private static void loaded() throws Exception {
        AppRun.waitFor("the form", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !AppRun.screen().isLoading() && AppRun.text().contains("TextButton: text=Update");
            }
        });
    }

    /**
     * Polls the server's copy of alice's profile by field index: 0 display name, 2 gender, 3
     * birthday, 7 location, as the tests use them.
     */
    private static void serverKeeps(final int field, final String value) throws Exception {
        AppRun.waitFor("the server to keep " + value, new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(chatserver.ProfileProbe.field("alice", field));
            }
        });
    }

    /** Picks an option of the focused drop-down field from its popup. */
    private static void choose(String field, String option) throws Exception {
        AppRun.focus(field);
        AppRun.menu(option);
    }

    @Test
    public void emptyDisplayNameIsRefusedThenTheNewOneReachesTheFriend() throws Exception {
        edit("Your Display Name");
        AppRun.waitScreen(DisplayNameForm.class);
        loaded();
        AppRun.fill("Display Name", "");
        AppRun.select("Update");
        // An empty name gives a PFU line that ends right after the two field indices. The server
        // answers with a final 1, and then the validation error title shows.
        assertTrue(AppRun.waitServer("< PFU|0|0|").endsWith("< PFU|0|0|"));
        AppRun.waitServer("> PFU|0|0|1");
        AppRun.waitText("title=Could not validate");
        AppRun.key(AppRun.LEFT_SOFT);
        // bob's line count is taken here, so the later waitFor can skip the lines he already had.
        int seen = bob.lines().size();
        AppRun.fill("Display Name", "Alice Smith");
        AppRun.select("Update");
        AppRun.waitServer("> PFU|0|0|0");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.waitText("AvatarItem: title=Alice Smith");
        // The update must carry alice's address, 2, the new name and a trailing number.
        assertTrue(bob.waitFor("DNUT|", seen).matches("DNUT\\|alice@chatly\\.example\\|2\\|[^|]*\\|Alice Smith\\|\\d+"));
        serverKeeps(0, "Alice Smith");
    }

    @Test
    public void displayNameTheServerAsksFor() throws Exception {
        home();
        // The server pushes DNNS to alice, which the app shows as a Set Display Name notice with
        // an Ok key.
        chatserver.PushProbe.send("alice", "DNNS", "", "Your Display Name", "", "Save");
        AppRun.waitText("title=Set Display Name");
        AppRun.key(AppRun.LEFT_SOFT); // Ok
        AppRun.waitScreen(EditFieldForm.class);
        int seen = bob.lines().size();
        AppRun.enterText("Ally", "Done");
        // The server's answer to the field check is awaited before Save is pressed.
        AppRun.waitServer("> FV|0|0|1");
        AppRun.select("Save");
        AppRun.waitServer("< PFU|0|0|Ally");
        AppRun.waitServer("> PFU|0|0|0");
        assertTrue(bob.waitFor("DNUT|", seen).contains("|Ally|"));
        serverKeeps(0, "Ally");
        // The device's stored full name must follow the new display name as well.
        assertEquals("Ally", DeviceInfo.getFullName());
    }

    @Test
    public void locationAndGenderFromTheirLists() throws Exception {
        edit("Your Location");
        AppRun.waitScreen(LocationForm.class);
        loaded();
        choose("DropDownField", "Cape Town");
        AppRun.select("Update");
        // The location goes out under index 6 with option value 2, while the server's stored name
        // is read from field 7.
        AppRun.waitServer("< PFU|6|6|2");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.waitText("caption=Location: text=Cape Town");
        serverKeeps(7, "Cape Town");
        // Gender still shows the seeded Female, which the next part changes to M.
        AppRun.waitText("caption=Gender: text=Female");

        edit("Your Gender");
        AppRun.waitScreen(GenderForm.class);
        loaded();
        assertTrue(AppRun.text(), AppRun.text().contains("selectedValue=Female"));
        choose("DropDownField", "Male");
        AppRun.select("Update");
        AppRun.waitServer("< PFU|2|2|M");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.waitText("caption=Gender: text=Male");
        serverKeeps(2, "M");
    }

    @Test
    public void relationshipAndLookingFor() throws Exception {
        edit("Your Relationship Status");
        AppRun.waitScreen(RelationshipForm.class);
        loaded();
        int seen = bob.lines().size();
        // Both drop-downs are set before a single Update, which sends one PFU line per field, 4
        // and then 5.
        choose("text=Relationship Status", "Dating");
        choose("text=Looking For", "Friendship");
        AppRun.select("Update");
        AppRun.waitServer("< PFU|4|4|2");
        AppRun.waitServer("< PFU|5|5|1");
        AppRun.waitScreen(ProfileScreen.class);
        AppRun.waitText("caption=Relationship: text=Dating");
        AppRun.waitText("caption=Looking For: text=Friendship");
        assertTrue(bob.waitFor("RSUT|", seen).startsWith("RSUT|alice@chatly.example|2|"));
    }

    /** Chooses an entry of the select popup the screen shows now (the date picker's month list). */
    private static void popupChoose(String label) throws Exception {
        // The label's index among the screen's commands is taken as its row in the popup, which is
        // read by reflection from the private popupMenu field. Up to 40 key presses move the
        // popup's focus there before FIRE. If no command matches, the method throws.
        ListScreen2 s = AppRun.screen();
        java.lang.reflect.Field f = ListScreen2.class.getDeclaredField("popupMenu");
        f.setAccessible(true);
        for (int i = 0; i < s.getCommands().size(); i++) {
            if (label.equals(s.getCommands().getItem(i).getLabel())) {
                for (int n = 0; n < 40 && ((ListScreen2) f.get(s)).getFocusedIndex() != i; n++) {
                    AppRun.key(((ListScreen2) f.get(s)).getFocusedIndex() < i ? AppRun.DOWN : AppRun.UP);
                }
                AppRun.key(AppRun.FIRE);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Types into the date picker's day or year box, which a digit key opens. */
    private static void typeNumber(String number) throws Exception {
        // The first digit key opens the number box. enterText then supplies the whole number with
        // Done, and the method waits until the canvas is shown again.
        AppRun.key(number.charAt(0));
        AppRun.enterText(number, "Done");
        AppRun.waitFor("the form again", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.displayed() == AppRun.canvas();
            }
        });
    }

    @Test
    public void birthdayFromTheDatePicker() throws Exception {
        edit("Your Birthday");
        AppRun.waitScreen(BirthdayForm.class);
        loaded();
        DatePicker picker = null;
        // The last DatePicker on the screen is kept. If there is none, picker stays null and the
        // next line throws.
        for (int i = 0; i < AppRun.screen().size(); i++) {
            if (AppRun.screen().getItem(i) instanceof DatePicker) {
                picker = (DatePicker) AppRun.screen().getItem(i);
            }
        }
        assertEquals("1990-6-15", picker.getValue());
        AppRun.focus("DatePicker");
        // Day 20 is typed, then March is picked from the month popup, then year 1991, which gives
        // 1991-3-20.
        typeNumber("20");
        // Right to the month and its menu, Right to the year
        AppRun.key(AppRun.RIGHT);
        AppRun.key(AppRun.FIRE);
        popupChoose("Mar");
        AppRun.key(AppRun.RIGHT);
        typeNumber("1991");
        assertEquals("1991-3-20", picker.getValue());
        AppRun.waitServer("< FV|3|3|1991-3-20");
        final DatePicker date = picker;
        // Typing the date sends it for checking (FV). Update waits until the picker reports the
        // server found it valid.
        AppRun.waitFor("the server to find the date valid", new Callable<Boolean>() {
            public Boolean call() {
                return date.isValid();
            }
        });
        AppRun.select("Update");
        AppRun.waitServer("< PFU|3|3|1991-3-20");
        AppRun.waitServer("> PFU|0|3|0");
        serverKeeps(3, "1991-3-20");
        AppRun.waitScreen(ProfileScreen.class);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // One year comes off while today's (month+1)*100+day is below 320, that is before 20
        // March, with Calendar.MONTH counting from 0. On 10 March, 3*100+10=310<320, so the age is
        // this year minus 1992. From 20 March on, it is this year minus 1991.
        int age = now.get(java.util.Calendar.YEAR) - 1991
            - ((now.get(java.util.Calendar.MONTH) + 1) * 100 + now.get(java.util.Calendar.DAY_OF_MONTH) < 320 ? 1 : 0);
        AppRun.waitText("caption=Age: text=" + age);
    }
}
