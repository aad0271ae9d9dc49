/*
 * Stand-in for the JSR-135 Manager, first on the class path ahead of MicroEmulator's, whose
 * createPlayer(String) returns null: "capture://audio..." gives a recording player (StubPlayer.Recorder),
 * any other "capture://" locator a camera (StubPlayer.Camera), "audio/amr" data the voice-note player
 * (StubPlayer.Amr); wav, au, mp3 and midi data go on to MicroEmulator's own players. Where no MIDI device opens,
 * MicroEmulator's MIDI player would never start nor end; midi data then gets an AMR player of no frames, which plays
 * nothing and ends with END_OF_MEDIA.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        Player player = null;
        if (locator.startsWith("capture://audio")) {
            player = new StubPlayer.Recorder();
        } else if (locator.startsWith("capture://")) {
            player = new StubPlayer.Camera();
        }
        if (player != null) {
            MIDletBridge.addMediaPlayer(player);
        }
        // Any other locator gives null in this stub, unlike JSR-135, which throws MediaException.
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi.getState() != Player.CLOSED ? midi : new StubPlayer.Amr(new ByteArrayInputStream(StubPlayer.AMR_MAGIC));
        } else if (type.equals("audio/amr")) {
            player = new StubPlayer.Amr(stream);
        } else {
            // An unknown content type also gives null rather than MediaException.
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
