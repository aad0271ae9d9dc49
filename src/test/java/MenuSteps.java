/** Small steps the job tests share: back to the main menu, Friends, drop-downs, wrapped text. */
final class MenuSteps {
    private MenuSteps() {
    }

    /** Back (closing any dialog) until the main menu shows. */
    static void home() throws Exception {
        // At most ten Back presses, 200 ms apart. The waitScreen below fails if the main menu is
        // still not reached.
        for (int i = 0; i < 10 && !(AppRun.screen() instanceof MainMenuScreen && AppRun.dialog() == null); i++) {
            AppRun.key(AppRun.RIGHT_SOFT);
            Thread.sleep(200);
        }
        AppRun.waitScreen(MainMenuScreen.class);
    }

    /** From wherever the app is: the main menu, Friends, until the list shows the row (as AppRun.rows() shows it). */
    static void openFriends(String row) throws Exception {
        home();
        AppRun.select("Friends");
        AppRun.waitRows(row);
    }

    /** Opens the drop-down of the focused field that shows the label and picks the option from its popup. */
    static void choose(String fieldLabel, String option) throws Exception {
        AppRun.focus(fieldLabel);
        AppRun.key(AppRun.FIRE);
        ListScreen2 popup = AppRun.screen().getSelectPopup();
        // It moves down at most ten times. If the option is never found, FIRE picks whatever item
        // has focus.
        for (int i = 0; i < 10 && !option.equals(popup.getCurrentItem().getText()); i++) {
            AppRun.key(AppRun.DOWN);
        }
        AppRun.key(AppRun.FIRE);
    }

    /** AppRun.text() with wrapped text lines joined by spaces, so a sentence can be looked for whole. */
    static String flat() throws Exception {
        // This removes the line break, the indent and the "[n] TextLine: " prefix that come before
        // each wrapped line.
        return AppRun.text().replaceAll("\\n\\s*\\[\\d+\\] TextLine: ", " ");
    }
}
