/**
 * Runs the single login screen: it fills the username and PIN fields from DeviceInfo, sends login
 * and password-reset requests, and looks up a stored password for a saved username. tryAutoLogin
 * sends one sendPfr per pending lookup and shows a "Loading..." placeholder. setPinMode then
 * switches the PIN input mode and swaps the placeholder for the saved password. Listeners are
 * detached around programmatic setText calls so that only user edits reach onResultMessage.
 * passwordLoadPending is the flag shared by these paths: a username change or resetAutoLogin
 * re-arms it, and a sent lookup clears it.
 */
public final class LoginScreen extends ListScreen2 implements ItemListener, ItemListener2, ActionListener {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LoginScreen instance;
    /**
     * Mode 1 shows the username field; any other value hides it.
     */
    private int mode;
    private final TextFieldItem usernameField;
    private final TextFieldItem pinField;
    private final TextButton loginButton;
    private final TextButton forgotPasswordButton;
    private String message;
    private String lastUsername;
    /**
     * True while a password lookup for the saved username is still to be sent.
     */
    private boolean passwordLoadPending;
    /**
     * Shown once by the next showNotify, then cleared.
     */
    private String pendingErrorMessage;

    private LoginScreen() {
        super("Talkzo Login");
        this.mode = 1;
        this.usernameField = new TextFieldItem("Your Username", 30, null, this);
        this.pinField = new TextFieldItem("Your PIN", 10, null, this);
        this.loginButton = new TextButton("Login", this);
        this.message = "Please enter your Talkzo details below:";
        this.passwordLoadPending = true;
        this.shortcutsEnabled = false;
        this.usernameField.setSanitizedMode();
        this.forgotPasswordButton = new TextButton("Forgot Password", this);
    }

    public static LoginScreen getInstance() {
        if (instance == null) {
            instance = new LoginScreen();
        }
        return instance;
    }

    protected void onShow() {
        super.onShow();
        ServerConnection.getInstance().setPaused(false);
        // Listeners are removed before the fields are refilled, so text restored from DeviceInfo
        // does not count as user input; they are attached again at the end.
        this.pinField.setListener(null);
        this.pinField.setDecorator((ItemListener2) null);
        this.usernameField.setListener(null);
        clear();
        addTextLines(this.message);
        String username = DeviceInfo.getUsername();
        this.usernameField.setText(username);
        this.lastUsername = username;
        if (this.mode == 1) {
            this.usernameField.setPadding(5);
            appendItem((ListItem) this.usernameField);
        }
        if (!StringUtil.isEmpty(DeviceInfo.getPassword())) {
            this.pinField.setText(DeviceInfo.getPassword());
            this.pinField.setPendingSubmit(true);
        }
        tryAutoLogin();
        this.pinField.setEnabled(true);
        this.pinField.setPadding(5);
        appendItem((ListItem) this.pinField);
        appendItem((ListItem) this.loginButton);
        appendItem((ListItem) this.forgotPasswordButton);
        this.usernameField.setListener((ActionListener) this);
        this.pinField.setListener((ActionListener) this);
        this.pinField.setDecorator((ItemListener2) this);
        focusItem((ListItem) this.pinField);
    }

    public void show(int mode, String message) {
        // The message is compared by reference, so an equal text held in a different String object
        // still redisplays the screen.
        if (isShown() && this.mode == mode && this.message == message && this.parentScreen == MobileNumberScreen.getInstance()) {
            return;
        }
        this.mode = mode;
        this.message = message;
        setParentScreen((ListScreen2) MobileNumberScreen.getInstance());
        // With a dialog open, mode, message and parent are updated but the screen is not shown.
        if (hasDialog()) {
            return;
        }
        super.showScreen();
    }

    public void showNotify() {
        super.showNotify();
        if (!StringUtil.isEmpty(this.pendingErrorMessage)) {
            showTimedMessage("Talkzo", this.pendingErrorMessage, -1);
        }
        this.pendingErrorMessage = null;
        ServerConnection.getInstance().sendPlatformId(5);
        Ads.setConnected(false);
    }

    public void setPinMode(byte profile) {
        // 0 selects numeric input and 1 selects text; any other value keeps the current mode.
        switch (profile) {
            case 0:
                this.pinField.setNumericMode(true);
                break;
            case 1:
                this.pinField.setTextMode();
                break;
        }
        this.pinField.setEnabled(true);
        if (this.pinField.getText().equals("Loading...")) {
            this.pinField.clear();
            if (!StringUtil.isEmpty(DeviceInfo.getPassword())) {
                // Listener is detached so restoring the saved password does not trigger
                // onResultMessage.
                this.pinField.setListener(null);
                this.pinField.setText(DeviceInfo.getPassword());
                this.pinField.setListener((ActionListener) this);
            }
        }
        this.pinField.setEnabled(true);
        if (isLoading()) {
            setLoading(false);
        }
    }

    private boolean hasRequiredFields() {
        // True only when both fields are non-empty.
        return (this.pinField.getText().equals("") || this.usernameField.getText().equals("")) ? false : true;
    }

    public void onItemAction(ListItem item) {
        if (!ServerConnection.getInstance().isConnected()) {
            ListScreen2.showConnectionStatus();
            return;
        }
        if (item == this.loginButton) {
            if (!hasRequiredFields()) {
                showMessage("Error", "Fields cannot be blank.");
                return;
            }
            // A different username wipes stored device state with resetAll before the new username
            // and PIN are saved.
            if (!this.usernameField.getText().equals(this.lastUsername)) {
                DeviceInfo.resetAll();
                this.lastUsername = this.usernameField.getText();
                DeviceInfo.setUsername(this.lastUsername);
                DeviceInfo.setPassword(this.pinField.getText());
            }
            ProgressScreen.getInstance().setTextContent("Logging in");
            ProgressScreen.getInstance().showScreen();
            if (ServerConnection.getInstance().isDisconnected()) {
                // Stage 6 is lowered to 5 before reconnecting.
                if (DeviceInfo.getStage() == 6) {
                    DeviceInfo.setStage(5);
                }
                ServerConnection.getInstance().connectNext();
            }
            ServerConnection.getInstance().sendClientLogout();
        } else if (item == this.forgotPasswordButton) {
            ServerConnection.getInstance().sendPr(DeviceInfo.getUsername());
        }
    }

    public void onResult(Object object) {
    }

    public void onResultMessage(Object item, String value) {
        if (item == this.pinField) {
            setPassword(value);
            return;
        }
        String oldUsername = DeviceInfo.getUsername();
        // Only a real change of username clears the password and re-arms the lookup.
        if (item == this.usernameField && (oldUsername == null || !oldUsername.equals(value))) {
            DeviceInfo.setUsername(value);
            setPassword("");
            this.passwordLoadPending = true;
        }
    }

    private void setPassword(String password) {
        DeviceInfo.setPassword(password);
        this.pinField.setListener(null);
        this.pinField.setText(password);
        this.pinField.setListener((ActionListener) this);
    }

    private void tryAutoLogin() {
        String username = DeviceInfo.getUsername();
        // Without a username there is nothing to look up, so the PIN simply falls back to text
        // input.
        if (StringUtil.isEmpty(username)) {
            setPinMode((byte) 1);
        } else if (this.passwordLoadPending && ServerConnection.getInstance().isConnected()) {
            this.passwordLoadPending = false;
            // The field stays disabled until setPinMode re-enables it.
            this.pinField.setEnabled(false);
            if (StringUtil.isEmpty(DeviceInfo.getPassword())) {
                this.pinField.setPendingSubmit(false);
                this.pinField.setListener(null);
                this.pinField.setText("Loading...");
                this.pinField.setListener((ActionListener) this);
            }
            ServerConnection.getInstance().sendPfr(username);
        }
    }

    public void onItemChanged(ListItem item) {
        if (item == this.pinField) {
            // Each PIN change retries the lookup, which fires only while one is still pending and
            // the connection is up.
            tryAutoLogin();
        }
    }

    public void resetAutoLogin() {
        this.passwordLoadPending = true;
    }

    public void setErrorMessage(String message) {
        this.pendingErrorMessage = message;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
