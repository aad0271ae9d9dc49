/*
 * Runs one event after a delay: each task owns its own Timer, hands its target to EventDispatcher
 * when it fires, and cancelling stops that timer and drops the target.
 */
import java.util.Timer;
import java.util.TimerTask;

public class DelayedTask extends TimerTask {

    private Timer timer;
    private AppEvent target;

    public DelayedTask(AppEvent target, long delay) {
        this.target = target;
        this.timer = new Timer();
        timer.schedule(this, delay);
    }

    public void run() {
        EventDispatcher.enqueue(target);
        timer.cancel();
    }

    public boolean cancel() {
        timer.cancel();
        target = null;
        return super.cancel();
    }
}
