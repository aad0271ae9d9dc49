/*
 * Adapts the Platform interface to a running MIDlet: properties, resources, vibration, URL
 * requests and exit go through the MIDlet or its Display, and device features are returned as
 * newly built helper objects.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidletPlatform2 extends Platform {
	private MIDlet midlet;

	public MidletPlatform2(MIDlet m) {
		midlet = m;
	}

	public String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}

	public void vibrate2(int duration) {
		Display.getDisplay(midlet).vibrate(duration);
	}

	public boolean platformRequest(String url) {
		// Any Throwable thrown by the request is reported as false instead of propagating.
		try {
			return midlet.platformRequest(url);
		} catch(Throwable t) {
			return false;
		}
	}

	public boolean capturesDirectly() {
		return false;
	}

	public InputStream getResourceAsStream(String str) {
		return midlet.getClass().getResourceAsStream(str);
	}

	public void prepareExit() {

	}

	public void exitApp() {
		midlet.notifyDestroyed();
	}

	public void showForm(ValueCallback callback, ListScreen2 screen) {
		callback.accept(this, 0, null);
	}

	/**
	 * Requires the MIDlet to be a Main instance; any other MIDlet makes the cast throw.
	 */
	public void onIdle() {
		((Main)midlet).wake();
	}

	public StringPairScorer getSmsSender() {
		// If construction throws anything, null is returned, so callers must check for null;
		// getContacts does the same.
		try {
			return new SmsSender();
		} catch(Throwable t) {}
		return null;
	}

	public MediaInfo2 getContacts() {
		try {
			return new ContactsReader();
		} catch(Throwable t) {}
		return null;
	}

	public MediaSink getSoundPlayer() {
		return new AudioPlayer();
	}

	public PlayerController getVoiceRecorder() {
		return new VoiceRecorder();
	}

	public Attachable getCamera() {
		return new CameraScreen();
	}

	public ProfileEventListener getFileTransfer() {
		return new FileLoader();
	}
}
