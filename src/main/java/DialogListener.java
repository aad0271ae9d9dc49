import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Command listener that also takes commands without a displayable.
 */
public interface DialogListener extends CommandListener {

    /**
     * @param c    Command that was invoked
     */
    void onCommand(Command c);
}
