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
		try {
			return midlet.platformRequest(url);
		} catch(Throwable t) {
			return false;
		}
	}

	public boolean supportsVibrate() {
		return false;
	}

	public InputStream getResourceAsStream(String str) {
		return midlet.getClass().getResourceAsStream(str);
	}

	public void noop() {

	}

	public void exitApp() {
		midlet.notifyDestroyed();
	}

	public void runCallback(ValueCallback callback, ListScreen2 screen) {
		callback.accept(this, 0, null);
	}

	public void notifyMainReady() {
		((Main)midlet).onReady();
	}

	public SettingsStore newSettings() {
		try {
			return new DefaultSettingsStore();
		} catch(Throwable t) {}
		return null;
	}

	public ContactsSource newContacts() {
		try {
			return new DefaultContactsSource();
		} catch(Throwable t) {}
		return null;
	}

	public MediaSink newGallery() {
		return new DefaultMediaSink();
	}

	public PlayerController newChatList() {
		return new DefaultPlayerController();
	}

	public Attachable newNotifier() {
		return new DefaultAttachable();
	}

	public ProfileEventListener newFileStore() {
		return new DefaultProfileEventListener();
	}
}
