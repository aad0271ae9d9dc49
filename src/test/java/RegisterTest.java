import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 2: a new number leads to the details form; a taken username brings the offer of a free one, "Ok"
 * registers with it, the server's welcome shows, and "Continue" logs the new account in.
 */
public class RegisterTest {

    @Test
    public void newNumberRegistersWithTheOfferedUsernameAndLogsIn() throws Exception {
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.enterMobileNumber("0831112222");
        // An unknown number gets a REGRC reply with an empty second field, and the app then offers
        // registration.
        AppRun.waitServer("> REGRC||0|0831112222|");
        AppRun.waitScreen(AccountManager.class);
        AppRun.waitDialog();
        assertTrue(AppRun.text(), AppRun.text().indexOf("is not yet registered") >= 0);
        AppRun.key(AppRun.LEFT_SOFT);

        AppRun.fill("First Name", "Carol");
        AppRun.fill("Last Name", "Moyo");
        AppRun.fill("Choose a Username", "alice");
        AppRun.select("Your Gender");
        choose("Female");
        // Birthday with keys: the day through its editor, Right to the month and its menu, Right to the year.
        AppRun.focus("title=Birthday");
        AppRun.key('1');
        AppRun.enterText("15", "Done");
        // Waits for the form to return before the next key, so that Right is not sent to the text
        // editor.
        canvasShown();
        AppRun.key(AppRun.RIGHT);
        AppRun.key(AppRun.FIRE);
        choose("Mar");
        AppRun.key(AppRun.RIGHT);
        AppRun.key('1');
        AppRun.enterText("1995", "Done");
        canvasShown();
        // The server validates the birthday field once the year is entered.
        AppRun.waitServer("> REGFV||birthday|1");
        AppRun.select("Location");
        choose("Cape Town");
        AppRun.select("Submit");

        // The date is sent as year-month-day without zero padding (1995-3-15). The "alice" sent
        // here is already taken.
        AppRun.waitServer("< REGS||0831112222|alice|Carol|Moyo|F|1995-3-15|2||");
        // The server offers alice1 instead, and "Ok" sends REGS again with that name.
        AppRun.waitServer("> REGSFU||alice1");
        AppRun.waitDialog();
        assertTrue(AppRun.text(), AppRun.text().indexOf("alice1 is") >= 0);
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitServer("< REGS||0831112222|alice1|Carol|Moyo|F|1995-3-15|2||");
        String welcome = AppRun.waitServer("> REGSS||");
        AppRun.waitScreen(RegisterTask.class);
        assertTrue(AppRun.text(), AppRun.text().indexOf("Welcome Carol! Your username is alice1") >= 0);
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitScreen(ChatsScreen.class);
        assertTrue(welcome, AppRun.waitServer("< LI|alice1|").length() > 0);
        AppRun.waitServer("> 0L");
    }

    private static void canvasShown() throws Exception {
        AppRun.waitFor("the form again", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.displayed() instanceof MainCanvas;
            }
        });
    }

    /** Moves the focus of the open choice popup to the option and takes it. */
    private static void choose(String option) throws Exception {
        // Checks the focused option before each down press, so an option that already has focus is
        // taken without moving. Fails after 30 presses.
        for (int i = 0; i < 30; i++) {
            PopupMenu popup = AppRun.screen().getSelectPopup();
            if (popup != null && popup.getCurrentItem() != null && option.equals(popup.getCurrentItem().getText())) {
                AppRun.key(AppRun.FIRE);
                return;
            }
            AppRun.key(AppRun.DOWN);
        }
        throw new AssertionError("no option " + option + ": " + AppRun.text());
    }
}
