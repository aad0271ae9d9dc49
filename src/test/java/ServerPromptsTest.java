/*
 * Pushes server lines to alice through PushProbe and checks how the app shows and answers each
 * one. It covers info and error dialogs, a yes/no prompt answered with ICR, and a send-SMS prompt
 * answered with SMSICRR plus a written SMS. It also covers a link opened by LO and a form built
 * from FS, FTXTBOX, FB and FT lines, whose button sends its command with the typed text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import chatserver.PushProbe;

/**
 * Job 61: prompts and forms the server drives (the stand-in has no reason to send them, so the test pushes the
 * lines through the server's connection): I and E dialogs, an IC yes/no prompt, an SMSICR send-SMS prompt, LO and
 * an FS form.
 */
public class ServerPromptsTest {

    @Test
    public void serverDialogsPromptsAndFormsAreShownAndAnswered() throws Exception {
        File sms = File.createTempFile("sms", ".log");
        // Points sms.log at a temporary file; the check below expects the sent SMS there as
        // number, tab, text.
        System.setProperty("sms.log", sms.getPath());
        AppRun.start("--users", "alice:1234:0821234567");
        AppRun.login("0821234567", "1234");
        MenuSteps.home();

        PushProbe.send("alice", "I", "Notice", "The quiz starts at noon.");
        AppRun.waitFor("the info dialog", () -> MenuSteps.flat().contains("The quiz starts at noon."));
        AppRun.key(AppRun.LEFT_SOFT);
        PushProbe.send("alice", "E", "Quiz", "The quiz is full.");
        AppRun.waitFor("the error dialog", () -> MenuSteps.flat().contains("The quiz is full."));
        AppRun.key(AppRun.LEFT_SOFT);

        PushProbe.send("alice", "IC", "quiz7", "Quiz", "Do you want to join the quiz?", "Yes", "No");
        AppRun.waitFor("the yes/no prompt", () -> MenuSteps.flat().contains("Do you want to join the quiz?"));
        // The left soft key takes the first choice, so ICR carries the prompt's id followed by 1.
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitServer("< ICR|quiz7|1");

        PushProbe.send("alice", "SMSICR", "sub9", "31337", "JOIN QUIZ", "Quiz", "Send an SMS to join the quiz?", "Send",
            "Cancel");
        AppRun.waitFor("the send-SMS prompt", () -> MenuSteps.flat().contains("Send an SMS to join the quiz?"));
        AppRun.key(AppRun.LEFT_SOFT);
        AppRun.waitServer("< SMSICRR|sub9|1|0");
        assertTrue(new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8).contains("31337\tJOIN QUIZ"));

        PushProbe.send("alice", "LO", "http://quiz.example/rules");
        assertEquals("http://quiz.example/rules", AppRun.waitUrl("http://quiz.example/"));

        // Returns to the main menu so the form opens from a known screen and its return after
        // Submit can be seen.
        MenuSteps.home();
        PushProbe.send("alice", "FS", "Quiz entry");
        PushProbe.send("alice", "FTXTBOX", "Your answer", "20", "0");
        PushProbe.send("alice", "FB", "Submit", "QZA");
        PushProbe.send("alice", "FT");
        AppRun.waitScreen(SelectionForm.class);
        assertEquals("Quiz entry", AppRun.screen().getTitle());
        AppRun.fill("Your answer", "Paris");
        AppRun.select("Submit");
        AppRun.waitServer("< QZA|Paris");
        AppRun.waitScreen(MainMenuScreen.class);
    }
}
