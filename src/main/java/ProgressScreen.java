/**
 * A single shared screen that shows either a text message or a labelled progress bar, and that
 * cannot be dismissed or backed out of. Callers start it with showMessage or showProgress and name
 * the screen to return to. They feed it with advance or increment and end it with stop, which
 * clears that screen's loading flag and shows it again. While shown, each tick appends animated
 * dots to the text.
 */
public class ProgressScreen extends ListScreen2 implements Tickable {
	private static ProgressScreen instance = null;
	private static int padding = StringUtil.percentOf(DisplayBase2.screenWidth, 5);
	private static int barWidth = StringUtil.percentOf(DisplayBase2.screenWidth, 90);
	
	private String baseText;
	private int maxValue, value;
	private String label;
	private ListScreen2 returnScreen;
	
	public static ProgressScreen getInstance() {
		if (instance == null)
			instance = new ProgressScreen();
		return instance;
	}
	
	private ProgressScreen() {
		super("2go");
	}
	
	protected boolean isDismissable() {
		return false;
	}
	
	public void showMessage(String text, ListScreen2 backTo) {
		setTextContent(text);
		
		this.returnScreen = backTo;
		showScreen();
	}
	
	public void setTextContent(String text) {
		baseText = text;
		super.setTextContent(text);
		requestListRedraw();
	}
	
	public void showWithParent(String label, ListScreen2 backTo) {
		// Uses a default maximum of 10 steps.
		showProgress(10, label, backTo);
	}
	
	public void showProgress(int max, String label, ListScreen2 backTo) {
		this.label = label;
		maxValue = max;
		value = 0;
		
		returnScreen = backTo;
		// Clears any earlier message text.
		setTextContent(null);
		showScreen();
	}
	
	public void setMax(int value) {
		maxValue = value;
		requestListRedraw();
	}
	public void increment() {
		advance(1);
	}
	/**
	 * Does nothing once value equals the maximum; for example, with a maximum of 10, a value
	 * reached by ten increments stays at 10.
	 */
	public void advance(int progress) {
		// Already complete.
		if (value == maxValue)
			return;
		
		// Advance.
		value += progress;
		requestListRedraw();
	}
	
	/**
	 * Does nothing if this screen is not shown. With no return screen, it stays shown.
	 */
	public void stop() {
		// Only if visible.
		if (!isShown())
			return;
		
		// Return.
		if (returnScreen != null) {
			returnScreen.setLoading(false);
			returnScreen.showScreen();
		}
	}
	
	// Override Tickable.
	public void run() {
		// Only if visible.
		if (!isShown())
			return;
		
		// Add dots.
		if (baseText != null)
			super.setTextContent(baseText + StatusTicker.getDotsText());
		requestListRedraw();
	}
	
	public boolean shouldRun() { return true; }
	
	// Override ListScreen2.
	protected void drawItems(Painter painter) {
		// The label is drawn half a line above loadingTextY, and the bar sits three pixels below
		// the label.
		int y = loadingTextY - (ThemeManager.plainStyle.getHeight() >> 1);
		
		painter.setColor(ThemeManager.getDisabledColor());
		painter.setFont(ThemeManager.plainStyle);
		painter.drawString(label + StatusTicker.getDotsText(), padding, y, 20);
		
		StringUtil.drawProgressBar(painter, padding, y + ThemeManager.plainStyle.getHeight() + 3, barWidth, ThemeManager.plainStyle.getHeight(), value, maxValue, true);
	}
	
	protected void drawBottomBar(Painter painter) {
		super.drawSoftKeysWithLabels(painter, null, null, "", false);
	}
	
	public void goBack() {}
	public void handleKeyEvent(int key, int event) {
		super.handleKeyEvent(key, event);
	}
}
