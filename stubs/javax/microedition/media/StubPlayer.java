/*
 * Stand-in players for the phone devices MicroEmulator lacks (see Manager): a camera whose preview and snapshot
 * are an image made on the spot, a microphone that records silence in the AMR file format for the time it runs,
 * and playback of such AMR voice notes that ends with END_OF_MEDIA after their length.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

abstract class StubPlayer implements Player {

    /** AMR-NB file magic, and the payload size of each frame type (RFC 4867, section 5). */
    static final byte[] AMR_MAGIC = "#!AMR\n".getBytes();
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    static final int AMR_NO_DATA = 0x7C; // frame type 15, quality bit set: one silent 20 ms frame

    private final Vector listeners = new Vector();
    private int state = UNREALIZED;

    abstract String type();

    void fire(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public void realize() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            fire(PlayerListener.STARTED, new Long(getMediaTime()));
        }
    }

    /**
     * On CLOSED this does nothing, where JSR-135 stop throws IllegalStateException.
     */
    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
    }

    /** Back to PREFETCHED when the media has ended by itself. */
    void ended() {
        state = PREFETCHED;
    }

    public void deallocate() {
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) state = REALIZED;
    }

    public void close() {
        if (state != CLOSED) {
            deallocate();
            state = CLOSED;
            fire(PlayerListener.CLOSED, null);
            org.microemu.MIDletBridge.removeMediaPlayer(this);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        // Every call throws MediaException here, whatever the state; a JSR-135 Player throws
        // IllegalStateException first when UNREALIZED or CLOSED, and may seek.
        throw new MediaException("not seekable");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return type();
    }

    /**
     * The count is ignored, so media never loops; the JSR-135 Player rejects 0 with
     * IllegalArgumentException and throws IllegalStateException when STARTED or CLOSED.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        // Always empty here, so the controls each subclass implements are reached only through
        // getControl, whereas JSR-135 getControls lists the Player's controls.
        return new Control[0];
    }

    /** Controls are asked for by their short or their full class name. */
    static boolean names(String asked, Class control) {
        return asked.equals(control.getName()) || control.getName().endsWith("." + asked);
    }

    /**
     * capture://video: a camera whose picture is drawn on the spot (a colour wash and the time). As direct video
     * on a phone lies over the canvas, the visible preview is drawn over the canvas after each paint of it (the
     * emulator's display access is wrapped while it shows) and repainted four times a second.
     */
    static final class Camera extends StubPlayer implements VideoControl, DisplayAccess {

        private Object canvas;
        private int displayX, displayY, displayWidth, displayHeight;
        private DisplayAccess display;
        private Timer frames;

        String type() {
            return "video/x-capture";
        }

        public Control getControl(String name) {
            return names(name, VideoControl.class) ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            // Only USE_DIRECT_VIDEO is kept and null comes back for every mode; JSR-135 returns a
            // GUI object for USE_GUI_PRIMITIVE.
            if (mode == USE_DIRECT_VIDEO) canvas = arg;
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            displayX = x;
            displayY = y;
        }

        public void setDisplaySize(int width, int height) {
            displayWidth = width;
            displayHeight = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) {
            if (fullScreenMode && canvas != null) {
                setDisplayLocation(0, 0);
                setDisplaySize(((Canvas) canvas).getWidth(), ((Canvas) canvas).getHeight());
            }
        }

        public int getDisplayHeight() {
            return displayHeight;
        }

        public synchronized void setVisible(boolean visible) {
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            if (visible && frames == null && canvas != null && midlet != null) {
                display = midlet.getDisplayAccess();
                midlet.setDisplayAccess(this);
                frames = new Timer(true);
                frames.schedule(new TimerTask() {
                    public void run() {
                        repaint();
                    }
                }, 0, 250);
            } else if (!visible && frames != null) {
                frames.cancel();
                frames = null;
                if (midlet != null && midlet.getDisplayAccess() == this) midlet.setDisplayAccess(display);
                display.repaint();
            }
        }

        public void close() {
            super.close();
            setVisible(false);
        }

        /** The canvas, then (while visible) the preview frame over its display area. */
        public void paint(javax.microedition.lcdui.Graphics g) {
            int tx = g.getTranslateX(), ty = g.getTranslateY();
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            display.paint(g);
            if (frames == null || display.getCurrent() != canvas || displayWidth <= 0 || displayHeight <= 0) return;
            g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
            g.setClip(cx, cy, cw, ch);
            int[] rgb = picture(displayWidth, displayHeight).getRGB(0, 0, displayWidth, displayHeight, null, 0, displayWidth);
            g.drawRGB(rgb, 0, displayWidth, displayX, displayY, displayWidth, displayHeight, false);
        }

        public void repaint() {
            display.repaint();
        }

        public void commandAction(Command c, Displayable d) {
            display.commandAction(c, d);
        }

        public Display getDisplay() {
            return display.getDisplay();
        }

        public void keyPressed(int keyCode) {
            display.keyPressed(keyCode);
        }

        public void keyRepeated(int keyCode) {
            display.keyRepeated(keyCode);
        }

        public void keyReleased(int keyCode) {
            display.keyReleased(keyCode);
        }

        public void pointerPressed(int x, int y) {
            display.pointerPressed(x, y);
        }

        public void pointerReleased(int x, int y) {
            display.pointerReleased(x, y);
        }

        public void pointerDragged(int x, int y) {
            display.pointerDragged(x, y);
        }

        public boolean isFullScreenMode() {
            return display.isFullScreenMode();
        }

        public void serviceRepaints() {
            display.serviceRepaints();
        }

        public Displayable getCurrent() {
            return display.getCurrent();
        }

        public DisplayableUI getCurrentUI() {
            return display.getCurrentUI();
        }

        public void setCurrent(Displayable d) {
            display.setCurrent(d);
        }

        public void sizeChanged() {
            display.sizeChanged();
        }

        public void clean() {
            display.clean();
        }

        /** What the camera sees now: a colour wash that turns once a minute, and the time. */
        private static BufferedImage picture(int width, int height) {
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            long now = System.currentTimeMillis();
            for (int y = 0; y < height; y++) {
                g.setColor(Color.getHSBColor((now % 60000) / 60000f + y / (3f * height), 0.5f, 0.9f));
                g.drawLine(0, y, width, y);
            }
            g.setColor(Color.BLACK);
            g.drawString(new Date(now).toString(), 4, height / 2);
            g.dispose();
            return picture;
        }

        /** imageType as in "encoding=jpeg&width=160&height=120"; png when asked for, else jpeg. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            String spec = imageType == null ? "" : imageType.toLowerCase();
            int width = param(spec, "width=", 160), height = param(spec, "height=", 120);
            BufferedImage picture = picture(width, height);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(picture, spec.indexOf("png") >= 0 ? "png" : "jpeg", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }

        private static int param(String spec, String key, int def) {
            int at = spec.indexOf(key);
            if (at < 0) return def;
            int end = at + key.length();
            while (end < spec.length() && Character.isDigit(spec.charAt(end))) end++;
            return end > at + key.length() ? Integer.parseInt(spec.substring(at + key.length(), end)) : def;
        }
    }

    /** capture://audio: records silent AMR frames, one for each 20 ms between startRecord and stopRecord. */
    static final class Recorder extends StubPlayer implements RecordControl {

        private OutputStream stream;
        private long startedAt = -1;
        private long recordedMillis;

        String type() {
            return "audio/amr";
        }

        public Control getControl(String name) {
            return names(name, RecordControl.class) ? this : null;
        }

        public void setRecordStream(OutputStream stream) {
            this.stream = stream;
        }

        public void startRecord() {
            // Recording begins at once whatever the player's state; JSR-135 holds it in standby
            // until the Player is STARTED.
            if (startedAt < 0) {
                startedAt = System.currentTimeMillis();
                fire(PlayerListener.RECORD_STARTED, new Long(recordedMillis * 1000));
            }
        }

        public void stopRecord() {
            if (startedAt >= 0) {
                recordedMillis += System.currentTimeMillis() - startedAt;
                startedAt = -1;
                fire(PlayerListener.RECORD_STOPPED, new Long(recordedMillis * 1000));
            }
        }

        public void commit() throws IOException {
            stopRecord();
            // No sound is captured: the file is the magic and then one byte per 20 ms of recorded
            // time, so 3 s gives 150 silent frames.
            stream.write(AMR_MAGIC);
            for (long frames = recordedMillis / 20; frames > 0; frames--) {
                stream.write(AMR_NO_DATA);
            }
            stream.flush();
        }
    }

    /** audio/amr playback: reads the frames, plays for their length, then sends END_OF_MEDIA. */
    static final class Amr extends StubPlayer implements VolumeControl {

        private final long durationMicros;
        private final Timer timer = new Timer(true);
        private TimerTask end;
        private long playedMicros, startedAt;
        private int level = 100;
        private boolean muted;

        Amr(InputStream in) throws IOException, MediaException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                all.write(buf, 0, n);
            }
            byte[] data = all.toByteArray();
            for (int i = 0; i < AMR_MAGIC.length; i++) {
                if (i >= data.length || data[i] != AMR_MAGIC[i]) throw new MediaException("not an AMR file");
            }
            long frames = 0;
            // Nothing is decoded or heard; only the frames are counted to time playback, each
            // taking 1 plus its type's payload bytes, so "#!AMR\n" and fifty 0x7C bytes come to 50
            // frames and 1,000,000 microseconds.
            for (int i = AMR_MAGIC.length; i < data.length; i += 1 + AMR_FRAME_BYTES[(data[i] >> 3) & 0x0F]) {
                frames++;
            }
            durationMicros = frames * 20000;
        }

        String type() {
            return "audio/amr";
        }

        public Control getControl(String name) {
            return names(name, VolumeControl.class) ? this : null;
        }

        public long getDuration() {
            return durationMicros;
        }

        public long getMediaTime() {
            return getState() == STARTED ? playedMicros + (System.currentTimeMillis() - startedAt) * 1000 : playedMicros;
        }

        public synchronized void start() throws MediaException {
            if (getState() == STARTED) return;
            if (playedMicros >= durationMicros) playedMicros = 0;
            startedAt = System.currentTimeMillis();
            super.start();
            end = new TimerTask() {
                public void run() {
                    synchronized (Amr.this) {
                        playedMicros = durationMicros;
                        ended();
                    }
                    fire(PlayerListener.END_OF_MEDIA, new Long(durationMicros));
                }
            };
            timer.schedule(end, (durationMicros - playedMicros) / 1000);
        }

        public synchronized void stop() throws MediaException {
            if (getState() == STARTED) {
                end.cancel();
                playedMicros = getMediaTime();
            }
            super.stop();
        }

        public void close() {
            super.close();
            timer.cancel();
        }

        public void setMute(boolean mute) {
            // Mute and level are only stored, since nothing is heard, and no VOLUME_CHANGED event
            // goes out as a JSR-135 VolumeControl sends.
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }
}
