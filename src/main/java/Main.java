/*
 * Runs the MIDlet lifecycle. The first startApp sets up platform services and starts the event
 * dispatcher, while a startApp that follows pauseApp only clears the pause flag and notifies the
 * screen. destroyApp enqueues an event and then blocks on a lock until another thread calls wake.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    private Object lock = new Object();
    private boolean paused;
    private boolean woken;

    protected void startApp()
    {
        // Set only by pauseApp, so this branch means a resume and must not build the services a
        // second time.
        if (paused == true)
        {
            paused = false;

            AppServices.getScreen().notifyMain();

            return;
        }

        MidletPlatform platform = new MidletPlatform(this);

        AppServices.setAppHost(new MidletPlatform2(this));

        AppServices.init(new FontWrapper(), new ImageAdapter(), new DeviceProfile(platform));
        EventDispatcher.start(new Ads());
        EventDispatcher.enqueue(new AppEvent(16));
    }

    protected void pauseApp()
    {
        paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        EventDispatcher.enqueue(AppEvent.emptyEvent10());

        // Blocks until wake() is called
        synchronized (lock)
        {
            try
            {
                while (!woken)
                {
                    // The loop rechecks woken, so a wake that comes before the wait, or a spurious
                    // wakeup, cannot hang or release it early; an interrupt ends the wait
                    // silently.
                    lock.wait();
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void wake()
    {
        synchronized (lock)
        {
            woken = true;
            lock.notifyAll();
        }
    }
}
