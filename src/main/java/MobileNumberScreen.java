/**
 * A single screen that asks for the mobile number during registration, with the check done
 * remotely. The field moves through pending states while the server checks the value. Continue
 * switches the screen into its loading state and calls validateNumber. If the field is still
 * pending, nothing more happens until onFieldStateChanged, triggered by the field's result, calls
 * validateNumber again while still loading. An accepted number is stored, and the registration
 * request is sent.
 */
public class MobileNumberScreen extends ListScreen2 implements ItemListener, ActionListener, DateListener {

    private static MobileNumberScreen instance;

    private ValidatedTextField mobileField;
    private TextButton continueButton;


    private MobileNumberScreen() {
        super("2go");
        setWrapNavigation(false);
        mobileField = new ValidatedTextField("mobileNumber", "", 30, this, this, this);
        mobileField.setPhoneMode(true);
        // The prefill is replaced whenever onShow runs, because onShow clears the field.
        mobileField.setText(AppServices.getPlatform().getPhoneNumber());
        addTextLines("Please enter your mobile number below. Make sure it is correct!");
        appendItem(mobileField);
        appendItem(new SpacerItem());
        appendItem(continueButton = new TextButton("Continue", this));
        backLabel = "Back";
    }


    public static MobileNumberScreen getInstance() {
        if (instance == null) {
            instance = new MobileNumberScreen();
        }
        return instance;
    }

    /**
     * Each time the screen is shown, the two registration notices are sent and the field is
     * emptied and focused.
     */
    protected void onShow() {
        super.onShow();
        ServerConnection.getInstance().sendRegisterContactsSent();
        ServerConnection.getInstance().sendRegisterListSent();
        mobileField.clear();
        focusItem(mobileField);
    }

    public void showNotify() {
        super.showNotify();
        ServerConnection.getInstance().sendPlatformId(3);
    }

    public void handleKeyEvent(int key, int param) {
        // While a check is pending, only the back key acts: it cancels the loading state. Every
        // other key is swallowed.
        if (isLoading()) {
            if (AppServices.getPlatform().isBackKey(key, param)) {
                setLoading(false);
            }
            return;
        } else if (StringUtil.isTextKey(key)) {
            focusItem(mobileField);
            mobileField.handleKeyDown(key, param);
            return;
        }

        super.handleKeyEvent(key, param);
    }

    public void onItemAction(ListItem item) {
        if (item == continueButton) {
            setLoading(true);
            validateNumber();
        }
    }

    private void validateNumber() {
        // -3 (empty or reset) and 0 end the loading state with an error message, and 1 proceeds.
        // The pending values -1 and -2 fall through, so the screen stays loading until the field
        // reports back.
        switch (mobileField.getStatus()) {
            case -3:
            case 0:
                setLoading(false);
                if (mobileField.getValue().trim().equals("")) {
                    showMessage("2go", "Please enter your correct mobile number.");
                } else {
                    showMessage("2go", "The mobile number you entered is invalid. Please enter your correct mobile number.");
                }
                break;

            case 1:
                String number = mobileField.getText();
                // A number that differs from the stored one wipes the saved device data and
                // auto-login before it is registered.
                if (!number.equals(DeviceInfo.getMobileNumber())) {
                    DeviceInfo.resetAll();
                    LoginScreen.getInstance().resetAutoLogin();
                }
                DeviceInfo.setEnteredMobileNumber(number);
                ServerConnection.getInstance().sendRegisterRc(number);
                break;
        }
    }

    protected String getLoadingText() {
        return "Checking...";
    }

    public void onResultMessage(Object source, String value) {
        requestListRedraw();
    }

    public void onResult(Object source) {
    }

    /**
     * Fired through the field's notifyChanged. It sends the field value to the server for
     * checking.
     */
    public void onFieldChanged(DateItem field) {
        if (field == mobileField) {
            ServerConnection.getInstance().sendFieldValue(field);
        }
    }

    public void onFieldStateChanged(DateItem field, boolean ok) {
        // Results are ignored unless Continue is still waiting on this field.
        if (!isLoading() || field != mobileField) {
            return;
        }
        validateNumber();
    }

    public void goBack() {
        // Back leads to the search screen when connected or when that screen is already loaded,
        // and to the connection status otherwise.
        if (ServerConnection.getInstance().isConnected() || SearchScreen.getInstance().isLoaded()) {
            SearchScreen.getInstance().showScreen();
        } else {
            ListScreen2.showConnectionStatus();
        }
    }

}
