/*
 * Timer task that, on each run, forwards an "im.2go.play.sec" tick to the AudioPlayer's current
 * listener when there is one.
 */
import java.util.TimerTask;

class SecondTickTask extends TimerTask {
    private final AudioPlayer owner;

    
    SecondTickTask(AudioPlayer owner) {
        this.owner = owner;
    }
    
    public void run() {
        if (AudioPlayer.getListener(owner) != null)
            AudioPlayer.getListener(owner).playerUpdate(null, "im.2go.play.sec", null);
    }
}
