/*
 * A single shared ban form. Callers pick one user or a list of users through the static show
 * methods, which store the target, the caller's extra text and the chat form as parent before
 * showing the screen. When the ban button or the extra field fires, one sendCrb request goes out
 * for each target with the chosen reason, the stored extra text and the typed text. The screen
 * then goes back.
 */
import java.util.Vector;

public class BanDialog extends ListScreen2 implements ItemListener
{
    /**
     * Built when the class loads, and every show call reuses this one screen; nothing here resets
     * the chosen reason or the typed text between shows.
     */
    private static BanDialog instance = new BanDialog();
    private TextFieldItem extraField = new TextFieldItem("Extra:", 30, null, this);
    private DropDownField reasonField = new DropDownField("Reason");
    private TextButton banButton = new TextButton("Ban User", this);
    /**
     * After a show call exactly one of singleUser and userList is set; onItemAction sends to
     * singleUser when it is non-null, else loops over userList.
     */
    private String singleUser;
    private Vector userList;
    /**
     * Caller-supplied text sent as the third sendCrb argument, next to what the user types; it is
     * not placed in any field of the form.
     */
    private String extraText;

    public BanDialog()
    {
        super("Ban User");

        extraField.setLabelVisible(true);
        // The drop-down starts on "Abuse", which is also the first option added below.
        reasonField.setText("Abuse");

        reasonField.addOption("Abuse");
        reasonField.addOption("Advertising");
        reasonField.addOption("Female in male room");
        reasonField.addOption("Fighting");
        reasonField.addOption("Hit and run");
        reasonField.addOption("Improper nickname");
        reasonField.addOption("Insulting");
        reasonField.addOption("Male in female room");
        reasonField.addOption("Nickname cloning");
        reasonField.addOption("Other");
        reasonField.addOption("Profanity");
        reasonField.addOption("Racism");
        reasonField.addOption("Sex talk");
        reasonField.addOption("Spamming");
        reasonField.addOption("Spamming reports");
        reasonField.addOption("Test");
        reasonField.addOption("Too old for room");
        reasonField.addOption("Underage");
        reasonField.addOption("Upsetting room");
        reasonField.addOption("Vulgarity");
        reasonField.addOption("Wrong language");

        // Append order sets the on-screen order: reason, extra text, then the button.
        appendItem(reasonField);
        appendItem(extraField);
        appendItem(banButton);
    }

    public static void showForUser(String userId, String extra)
    {
        instance.userList = null;
        instance.singleUser = userId;
        showWith(extra);
    }

    public static void showForUsers(Vector users, String extra)
    {
        // singleUser must be cleared, because onItemAction checks it first and would otherwise ban
        // the earlier single user instead of this list.
        instance.singleUser = null;
        instance.userList = users;
        showWith(extra);
    }

    private static void showWith(String extra)
    {
        instance.extraText = extra;
        // Focus starts on the extra field, so firing it at once sends the ban with the current
        // reason, "Abuse" on a first show.
        instance.focusItem(instance.extraField);
        instance.setParentScreen(Ads.chatForm);
        instance.showScreen();
    }

    public void onItemAction(ListItem item)
    {
        // Other items skip sending but still reach goBack below.
        if (item == banButton || item == extraField)
        {
            if (singleUser != null)
            {
                ServerConnection.getInstance().sendCrb(singleUser, reasonField.getText(), extraText, extraField.getText());
            }
            else
            {
                for (int i = 0; i < userList.size(); i++)
                {
                    String user = (String) userList.elementAt(i);
                    ServerConnection.getInstance().sendCrb(user, reasonField.getText(), extraText, extraField.getText());
                }
            }
        }

        goBack();
    }
}
