/*
 * Plays short MIDI alert clips and AMR audio from byte arrays through one MIDP Player at a time,
 * queuing requests that arrive while a player exists. The queue holds Integer alert labels, or a
 * byte[] directly followed by its PlayerListener. When the player reports STARTED, a Timer runs
 * SecondTickTask once a second to relay a tick to the current listener. On end, error or stop,
 * playerUpdate notifies that listener, closes the player and starts the next queued item. The
 * static disabled flag makes most methods return early, and startPlayer never creates a player
 * while it is set.
 */
import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer implements PlayerListener, MediaSink {
    
    /**
     * Read once when the class initializes, so later platform changes are not seen.
     */
    public static boolean disabled = AppServices.getPlatform().isAudioDisabled();
    
    /**
     * Entries are either an Integer alert label or a byte[] immediately followed by its listener
     * (which may be null); stop and playNextQueued rely on that pairing.
     */
    private final Vector queue = new Vector(1, 1);
    /**
     * Indexed by the label given to setAlertClip and playAlertClip, so valid labels are 0 to 2.
     */
    private byte[][] midiClips = new byte[3][];
    private Player player;
    /**
     * Listener of the clip now playing; alert clips leave it null.
     */
    private PlayerListener listener;
    /**
     * A cancelled Timer cannot be rescheduled, so playerUpdate creates a fresh one on each STARTED
     * event.
     */
    private Timer timer = new Timer();
    
    
    public void setAlertClip(int label, byte[] data) {
        if (disabled) return;
        
        midiClips[label] = data;
    }
    
    private void applyVolume(Player player) {
        if (disabled) return;
        
        if (player == null) return;
        try {
            // A missing or unsupported control raises an exception that the catch below swallows,
            // leaving the default volume.
            VolumeControl vol = (VolumeControl)player.getControl("VolumeControl");
            vol.setLevel(DeviceInfo.getVolume());
        } catch (Throwable e) {}
    }
    
    public void playAlertClip(int state) {
        // -1 means no clip; when muted the request is dropped, not queued.
        if (state == -1 || DeviceInfo.isMuted()) return;
        
        if (isBusy()) {
            Integer data = new Integer(state);
            // Integer equality is by value, so two quick alerts with label 1 while busy leave only
            // one queued entry.
            if (queue.contains(data))
                return;
            
            queue.addElement(data);
        }
        else {
            startPlayer(midiClips[state], "audio/midi", null);
        }
    }
    
    public void start(byte[] data, PlayerListener listener) {
        if (DeviceInfo.isMuted()) return;
        
        if (isBusy()) {
            // The data and listener are added as an adjacent pair; audio clips are not
            // deduplicated.
            queue.addElement(data);
            queue.addElement(listener);
        } else
            startPlayer(data, "audio/amr", listener);
    }
    
    private synchronized boolean isBusy() {
        return player != null;
    }
    
    private synchronized void startPlayer(byte[] data, String type, PlayerListener listener) {
        if (disabled) return;
        
        // Set before creation so that a failure below can still report "error" to this caller.
        this.listener = listener;
        
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            player.prefetch();
            // Volume is applied after realize and prefetch, when the player's controls are
            // available.
            applyVolume(player);
            player.addPlayerListener(this);
            // Stops the tick timer left from any earlier clip; a new one starts when STARTED
            // arrives.
            timer.cancel();
            player.start(); 
        }
        catch (Throwable t) {
            // On failure the caller gets an "error" event with a null player, then the queue
            // advances so one bad clip does not stall later ones.
            if (this.listener != null) {
                this.listener.playerUpdate(null, "error", null);
                this.listener = null;
            }
            close();
            playNextQueued();
        }
    }
    
    public synchronized void stop() {
        if (disabled) return;
        
        if (!isBusy()) return;
        
        try {
            
            // Drains the whole queue: alert labels are dropped silently, and each queued audio
            // clip's listener receives "stopped".
            while (!queue.isEmpty()) {
                Object first = queue.firstElement();
                queue.removeElementAt(0);
                
                // Only a byte[] entry has a listener after it, so every other entry is skipped
                // without reading further.
                if ((first instanceof Integer) || !(first instanceof byte[]))
                    continue;
                
                PlayerListener listener = (PlayerListener)queue.firstElement();
                queue.removeElementAt(0);
                
                if (listener != null)
                    listener.playerUpdate(null, "stopped", null);
            }
            
            // The STOPPED event that the player then posts goes through playerUpdate, which
            // notifies the current listener and finds the queue already empty.
            player.stop();
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Events are compared by reference; this matches the PlayerListener constants and the literal
     * "error", because string literals are interned.
     */
    public synchronized void playerUpdate(Player p, String event, Object data) {
        if (disabled) return;
        
        if (event == PlayerListener.STARTED) {
            SecondTickTask sec = new SecondTickTask(this);
            timer = new Timer();
            // Delay 0, so the first tick goes out as soon as playback starts, then once every 1000
            // ms.
            timer.scheduleAtFixedRate(sec, 0, 1000L);
            return;
        }
        
        if ((event == PlayerListener.END_OF_MEDIA) || (event == "error") || (event == PlayerListener.STOPPED)) {
            timer.cancel();
            if (listener != null) {
                listener.playerUpdate(null, event, null);
                listener = null;
            }
            close();
            playNextQueued();
        }
    }
    
    /**
     * With the player already closed, isBusy is false, so the item re-entered through
     * playAlertClip or start begins at once.
     */
    private void playNextQueued() {
        if (queue.isEmpty()) return;
        
        Object first = queue.firstElement();
        queue.removeElementAt(0);

        if (first instanceof Integer) {
            playAlertClip(((Integer)first).intValue());
        }
        else if (first instanceof byte[]) {
            PlayerListener listener = (PlayerListener)queue.firstElement();
            queue.removeElementAt(0);
            start((byte[])first, listener);
        }
    }
    
    /**
     * Unlike close, this releases only the player: the timer keeps running, no listener is told,
     * and the queue does not advance.
     */
    public void close2() {
        if (disabled) return;
        
        synchronized (this) {
            if (player != null) {
                closePlayer(player);
                player = null;
            }
        }
    }
    
    private void close() {
        if (disabled) return;
        
        timer.cancel();
        
        synchronized (this) {
            if (player != null) {
                closePlayer(player);
                player = null;
            }
        }
    }
    
    /**
     * Each step has its own try, so a failing stop still lets deallocate and close run.
     */
    static void closePlayer(Player player) {
        try {
            player.stop();
        }
        catch (Throwable e) {}
        try {
            player.deallocate();
        }
        catch (Throwable e) {}
        try {
            player.close();
        }
        catch (Throwable e) {}
    }

    /**
     * Lets SecondTickTask reach the private listener.
     */
    static PlayerListener getListener(AudioPlayer audioPlayer) {
        return audioPlayer.listener;
    }
}
