/**
 * Singleton login screen that collects a username and PIN and, when the username is known,
 * requests the stored PIN before letting the user log in.
 */
public final class LoginScreen extends BaseScreen implements ItemActionListener, ItemListener2, ActionListener {
    private static LoginScreen instance;
    private int mode;
    private final InputField usernameField;
    private final InputField pinField;
    private final ButtonItem loginButton;
    private final ButtonItem forgotPasswordButton;
    private String message;
    private String lastUsername;
    private boolean passwordLoadPending;
    private String pendingErrorMessage;

    private LoginScreen() {
        super("Talkzo Login");
        this.mode = 1;
        this.usernameField = new InputField("Your Username", 30, null, this);
        this.pinField = new InputField("Your PIN", 10, null, this);
        this.loginButton = new ButtonItem("Login", this);
        this.message = "Please enter your Talkzo details below:";
        this.passwordLoadPending = true;
        this.shortcutsEnabled = false;
        this.usernameField.applyUsernameStyle();
        this.forgotPasswordButton = new ButtonItem("Forgot Password", this);
    }

    /**
     * Lazily creates the single instance; there is no synchronization, so it assumes calls come
     * from one UI thread.
     */
    public static LoginScreen getInstance() {
        if (instance == null) {
            instance = new LoginScreen();
        }
        return instance;
    }

    protected void onShow() {
        super.onShow();
        ConnectionManager.getInstance().setPaused(false);
        // Listeners are detached while the screen is rebuilt so that setting field text below does
        // not fire change callbacks back into this screen.
        this.pinField.setActionListener(null);
        this.pinField.setItemListener((ItemListener2) null);
        this.usernameField.setActionListener(null);
        clear();
        addTextLines(this.message);
        String username = AccountSettings.getUsername();
        this.usernameField.setText(username);
        this.lastUsername = username;
        // The username field is only shown in mode 1; in other modes only the PIN field and
        // buttons are added.
        if (this.mode == 1) {
            this.usernameField.setLayoutHint(5);
            addItem((ScreenItem) this.usernameField);
        }
        if (!TextUtil.isEmpty(AccountSettings.getPassword())) {
            this.pinField.setText(AccountSettings.getPassword());
            this.pinField.setMasked(true);
        }
        // Runs before the PIN field is made editable, because it may disable the field and fill it
        // with the "Loading..." placeholder.
        tryAutoLogin();
        this.pinField.setEditable(true);
        this.pinField.setLayoutHint(5);
        addItem((ScreenItem) this.pinField);
        addItem((ScreenItem) this.loginButton);
        addItem((ScreenItem) this.forgotPasswordButton);
        // Listeners are reattached only after every field holds its final text.
        this.usernameField.setActionListener((ActionListener) this);
        this.pinField.setActionListener((ActionListener) this);
        this.pinField.setItemListener((ItemListener2) this);
        setFocus((ScreenItem) this.pinField);
    }

    public void show(int mode, String message) {
        // Skips a redundant re-show; message is compared by reference, so an equal but distinct
        // string still forces a rebuild.
        if (isShown() && this.mode == mode && this.message == message && this.parentScreen == MobileNumberScreen.getInstance()) {
            return;
        }
        this.mode = mode;
        this.message = message;
        setParentScreen((BaseScreen) MobileNumberScreen.getInstance());
        // With a dialog open, mode and message are still stored for the next onShow, but the
        // screen is not shown now.
        if (hasDialog()) {
            return;
        }
        super.showScreen();
    }

    public void showNotify() {
        super.showNotify();
        // A pending error is shown once and then dropped, so it does not reappear on the next
        // show.
        if (!TextUtil.isEmpty(this.pendingErrorMessage)) {
            showTimedMessage("Talkzo", this.pendingErrorMessage, -1);
        }
        this.pendingErrorMessage = null;
        ConnectionManager.getInstance().sendPlatformId(5);
        App.setLoggedIn(false);
    }

    /**
     * Profile 0 sets constraint 2 on the PIN field and profile 1 switches it to free text; other
     * values change no constraints but still re-enable the field.
     */
    public void setPinMode(byte profile) {
        switch (profile) {
            case 0:
                this.pinField.setConstraints(2);
                break;
            case 1:
                this.pinField.setFreeText(true);
                break;
        }
        this.pinField.setEnabled(true);
        // Replaces only the "Loading..." placeholder, so text the user has typed is left alone.
        if (this.pinField.getText().equals("Loading...")) {
            this.pinField.clear();
            if (!TextUtil.isEmpty(AccountSettings.getPassword())) {
                // Listener is detached so restoring the saved password does not trigger
                // onTextChanged.
                this.pinField.setActionListener(null);
                this.pinField.setText(AccountSettings.getPassword());
                this.pinField.setActionListener((ActionListener) this);
            }
        }
        this.pinField.setEditable(true);
        if (isLoading()) {
            setLoading(false);
        }
    }

    private boolean hasRequiredFields() {
        // Both fields must be non-empty; whitespace-only text passes.
        return (this.pinField.getText().equals("") || this.usernameField.getText().equals("")) ? false : true;
    }

    public void onItemAction(ScreenItem item) {
        if (!ConnectionManager.getInstance().isBusy()) {
            BaseScreen.showConnectionStatus();
            return;
        }
        if (item == this.loginButton) {
            if (!hasRequiredFields()) {
                showMessage("Error", "Fields cannot be blank.");
                return;
            }
            // A changed username wipes the stored account before the new credentials are saved.
            if (!this.usernameField.getText().equals(this.lastUsername)) {
                AccountSettings.clearAccount();
                this.lastUsername = this.usernameField.getText();
                AccountSettings.setUsername(this.lastUsername);
                AccountSettings.setPassword(this.pinField.getText());
            }
            ProgressScreen.getInstance().setTextContent("Logging in");
            ProgressScreen.getInstance().showScreen();
            // While connecting, login state 6 is turned into 5 before moving to the next
            // connection attempt.
            if (ConnectionManager.getInstance().isConnecting()) {
                if (AccountSettings.getLoginState() == 6) {
                    AccountSettings.setLoginState(5);
                }
                ConnectionManager.getInstance().connectNext();
            }
            ConnectionManager.getInstance().sendClientLogout();
        } else if (item == this.forgotPasswordButton) {
            ConnectionManager.getInstance().sendPr(AccountSettings.getUsername());
        }
    }

    public void onFocus(Object object) {
    }

    public void onTextChanged(Object item, String value) {
        if (item == this.pinField) {
            setPassword(value);
            return;
        }
        String oldUsername = AccountSettings.getUsername();
        // A different username invalidates the saved password and arms a fresh password fetch.
        if (item == this.usernameField && (oldUsername == null || !oldUsername.equals(value))) {
            AccountSettings.setUsername(value);
            setPassword("");
            this.passwordLoadPending = true;
        }
    }

    /**
     * Stores and displays the password without firing this screen's own action listener.
     */
    private void setPassword(String password) {
        AccountSettings.setPassword(password);
        this.pinField.setActionListener(null);
        this.pinField.setText(password);
        this.pinField.setActionListener((ActionListener) this);
    }

    private void tryAutoLogin() {
        String username = AccountSettings.getUsername();
        if (TextUtil.isEmpty(username)) {
            setPinMode((byte) 1);
        } else if (this.passwordLoadPending && ConnectionManager.getInstance().isBusy()) {
            this.passwordLoadPending = false;
            this.pinField.setEnabled(false);
            // The placeholder is shown unmasked only when nothing is saved, so a saved PIN is
            // never revealed.
            if (TextUtil.isEmpty(AccountSettings.getPassword())) {
                this.pinField.setMasked(false);
                this.pinField.setActionListener(null);
                this.pinField.setText("Loading...");
                this.pinField.setActionListener((ActionListener) this);
            }
            ConnectionManager.getInstance().sendPfr(username);
        }
    }

    public void onItemChanged(ScreenItem item) {
        if (item == this.pinField) {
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
