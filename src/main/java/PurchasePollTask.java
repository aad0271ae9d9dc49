/*
 * Timer task that, on each run, posts an event of type 105 carrying the store rather than calling
 * the store from the Timer's background thread.
 */
import java.util.TimerTask;

class PurchasePollTask extends TimerTask {

    private final EmoticonStore2 owner;


    PurchasePollTask(EmoticonStore2 owner) {
        this.owner = owner;
    }

    public void run() {
        EventDispatcher.enqueue(new AppEvent(105, owner));
    }

}
