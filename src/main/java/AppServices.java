/*
 * Holds the process-wide platform services as static fields and routes each app call to them. init
 * stores the font source, image codec and display platform and then prepares the screen, and
 * setAppHost stores the host; these must run before any wrapper that reads those fields, because
 * those wrappers dereference them without a null check. The sound player, camera, voice recorder,
 * file transfer and contact source are fetched from the host on first use and cached. Each wrapper
 * around them does nothing, or returns false, 0 or an empty string, when the host supplies null.
 * clearCamera and clearContacts drop a cached object so the next use asks the host again.
 */
import javax.microedition.media.PlayerListener;

/**
 * Service locator for platform specific API points.
 */
public final class AppServices {

    /**
     * getFont derives every requested font from this object.
     */
    private static Font2 imageFactory;
    /**
     * Each image the wrappers return comes from this codec's decode, createFromPixels, scale, crop
     * or createBlank.
     */
    private static PixelImage imageCodec;
    private static DisplayBase platform;
    private static Platform appHost;
    /**
     * These five stay null until their private getter first asks the host, and become null again
     * after a clear call.
     */
    private static MediaInfo2 contacts;
    private static Attachable camera;
    private static ProfileEventListener fileTransfer;
    private static MediaSink soundPlayer;
    private static PlayerController voiceRecorder;

    public static void setAppHost(Platform appHost) {
        AppServices.appHost = appHost;
    }

    public static void init(Font2 imageFactory, PixelImage imageCodec, DisplayBase platform) {
        AppServices.imageFactory = imageFactory;
        AppServices.imageCodec = imageCodec;
        AppServices.platform = platform;
        
        // This must come after platform is assigned, because getPlatform reads that field.
        AppServices.getPlatform().getScreen().prepareScreen();
    }

    /**
     * The font of the given face, style and size.
     */
    public static Font2 getFont(int face, int style, int size) {
        return AppServices.imageFactory.deriveFont(face, style, size);
    }

    /**
     * Decodes an image encoded in a supported compressed format.
     */
    public static PixelImage decodeImage(byte[] imageData) {
        return AppServices.imageCodec.decode(imageData);
    }

    /**
     * Creates an image from raw pixel data.
     */
    public static PixelImage createImageFromPixels(int[] pixels, int width, int height, boolean isVideo) {
        return AppServices.imageCodec.createFromPixels(pixels, width, height, isVideo);
    }

    public static PixelImage cropImage(PixelImage image, int left, int top, int right, int bottom, int encoding) {
        return AppServices.imageCodec.crop(image, left, top, right, bottom, encoding);
    }

    public static String getAppProperty(String name) {
        return AppServices.getAppHost().getAppProperty(name);
    }

    public static String getAppPropertyOr(String key, String def) {
        // def is used only when the host returns null; an empty string is returned as it is.
        String value = AppServices.appHost.getAppProperty(key);
        return value != null ? value : def;
    }

    /**
     * Wrapper for platform-specific properties.
     */
    public static DisplayBase getPlatform() {
        return platform;
    }

    public static DisplayBase2 getScreen() {
        return AppServices.getPlatform().getScreen();
    }

    /**
     * Reference to application platform
     */
    public static Platform getAppHost() {
        return appHost;
    }

    public static PixelImage scaleImage(PixelImage srcImage, int width, int height) {
        return AppServices.imageCodec.scale(srcImage, width, height);
    }

    public static PixelImage createBlankImage(int width, int height) {
        return AppServices.imageCodec.createBlank(width, height);
    }

    public static void playAlertClip(int clip) {
        // The host may supply no player, so each sound call is skipped instead of failing.
        MediaSink sndPlayer = getSoundPlayer();
        if (sndPlayer != null) {
            sndPlayer.playAlertClip(clip);
        }
    }

    public static void playSound(byte[] audio, PlayerListener listener) {
        MediaSink sndPlayer = getSoundPlayer();
        if (sndPlayer != null) {
            sndPlayer.start(audio, listener);
        }
    }

    public static void stopSound() {
        MediaSink sndPlayer = getSoundPlayer();
        if (sndPlayer != null) {
            sndPlayer.stop();
        }
    }

    public static void setAlertClip(int id, byte[] data) {
        MediaSink sndPlayer = getSoundPlayer();
        if (sndPlayer != null) {
            sndPlayer.setAlertClip(id, data);
        }
    }

    /**
     * Each getter may first fetch the object from the host if it is not cached yet. The cached
     * fields stay set after release.
     */
    public static void releaseMedia() {
        MediaSink sndPlayer = getSoundPlayer();
        if (sndPlayer != null) {
            sndPlayer.close2();
        }
        Attachable camera = getCamera();
        if (camera != null) {
            camera.deallocate();
        }
        PlayerController recorder = getVoiceRecorder();
        if (recorder != null) {
            recorder.deallocate();
        }
    }

    /**
     * Records a voice note of at most secondsLimit seconds; the listener gets its events.
     */
    public static void startVoiceRecording(PlayerListener listener, int secondsLimit) {
        PlayerController recorder = getVoiceRecorder();
        if (recorder != null) {
            recorder.startRecording(listener, secondsLimit);
        }
    }

    public static void stopVoiceRecording(int reason) {
        PlayerController recorder = getVoiceRecorder();
        if (recorder != null) {
            recorder.stopRecording(reason);
        }
    }

    public static void uploadFile(TransferListener listener, boolean allowResume, String filePath, String id, byte[] key) {
        ProfileEventListener fileTransfer = getFileTransfer();
        if (fileTransfer != null) {
            fileTransfer.onImageReceived(listener, allowResume, filePath, id, key);
        }
    }

    public static void savePicture(String name, byte[] data) {
        // The save goes ahead only when the platform reports hasVibrator; otherwise the call does
        // nothing.
        if (AppServices.getPlatform().hasVibrator()) {
            final String pictures = "file:///store/home/user/pictures/";
            PictureSaveListener listener = new PictureSaveListener();
            // allowResume is false, the pictures folder URL goes in the path slot, the picture
            // name in the id slot and the image bytes in the key slot.
            uploadFile(listener, false, pictures, name, data);
        }
    }

    public static void uploadData(FileBrowserScreen owner, String exportedName, String disposition, byte[] data) {
        ProfileEventListener fileTransfer = getFileTransfer();
        if (fileTransfer != null) {
            fileTransfer.onImageChunk(owner, exportedName, disposition, data);
        }
    }

    public static boolean hasFile(String path) {
        ProfileEventListener fileTransfer = getFileTransfer();
        if (fileTransfer != null) {
            return fileTransfer.hasEntry(path);
        }
        return false;
    }

    public static void sendFileNamed(FileBrowserScreen owner, String path, String disposition) {
        ProfileEventListener fileTransfer = getFileTransfer();
        if (fileTransfer != null) {
            fileTransfer.onEvent(owner, path, disposition);
        }
    }

    public static void sendFileTo(FileBrowserScreen owner, String disposition) {
        ProfileEventListener fileTransfer = getFileTransfer();
        if (fileTransfer != null) {
            fileTransfer.onStatus(owner, disposition);
        }
    }

    public static void openCamera(ListScreen2 viewer, ResponseListener responseListener) {
        Attachable camera = getCamera();
        if (camera != null) {
            camera.attach(viewer, responseListener);
        }
    }

    public static String translate(String key) {
        MediaInfo2 contacts = getContacts();
        // AddFriendsScreen calls this with a contact name to get a number to send; without a
        // contact source the result is an empty string.
        if (contacts != null) {
            return contacts.getLabel(key);
        }
        return "";
    }

    /**
     * Calling this also fetches and caches the contact source. The result is whatever that
     * source's isEmpty returns.
     */
    public static boolean hasContacts() {
        MediaInfo2 contacts = getContacts();
        if (contacts != null) {
            return contacts.isEmpty();
        }
        return false;
    }

    public static int getContactCount() {
        // getContacts is called twice, but the second call returns the same cached object, so one
        // null check covers both.
        if (AppServices.getContacts() != null) {
            return AppServices.getContacts().getCount();
        }
        return 0;
    }

    public static String getContactName(int idx) {
        if (AppServices.getContacts() != null) {
            return AppServices.getContacts().getItemAt(idx);
        }
        return "";
    }

    /**
     * Returns 6 when the platform can't send an SMS.
     */
    public static int sendSms(String number, String text) {
        // 6 comes back both when the platform lacks SMS support and when the host supplies no
        // sender. Otherwise the sender's own result is passed through.
        if (AppServices.getPlatform().supportsSms()) {
            StringPairScorer smsSender = AppServices.appHost.getSmsSender();
            if (smsSender != null) {
                return smsSender.sendSms(number, text);
            }
        }
        return 6;
    }

    //singletons
    private static ProfileEventListener getFileTransfer() {
        // The host is asked only while the field is null, so a null answer is asked for again on
        // the next call.
        if (fileTransfer == null) {
            fileTransfer = AppServices.appHost.getFileTransfer();
        }
        return fileTransfer;
    }

    private static Attachable getCamera() {
        if (camera == null) {
            camera = AppServices.appHost.getCamera();
        }
        return camera;
    }

    private static MediaSink getSoundPlayer() {
        if (soundPlayer == null) {
            soundPlayer = AppServices.appHost.getSoundPlayer();
        }
        return soundPlayer;
    }

    private static PlayerController getVoiceRecorder() {
        if (voiceRecorder == null) {
            voiceRecorder = AppServices.appHost.getVoiceRecorder();
        }
        return voiceRecorder;
    }

    private static MediaInfo2 getContacts() {
        if (contacts == null) {
            contacts = AppServices.appHost.getContacts();
        }
        return contacts;
    }

    public static void clearCamera() {
        // The next getCamera call asks the host for a camera again.
        camera = null;
    }

    public static void clearContacts() {
        // AddFriendsScreen calls this from hideNotify, so the next show reads the contacts from
        // the host again.
        contacts = null;
    }
}
