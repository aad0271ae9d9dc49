/**
 * Callback interface through which an AppEvent is handed to a receiver.
 */
public interface EventListener {

    public void handle(AppEvent e);

}
