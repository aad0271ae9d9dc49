/**
 * Tracks one editable profile field through its server exchange. The constructor sends one of two
 * setup requests chosen by mode, then a value request. submitValue keeps the new value as pending,
 * shows a wait screen and sends it. handleResponse then either commits the pending value into
 * DeviceInfo and reloads the profile, or stops the wait screen and shows a message for the status
 * or error. isComplete, isEditable, isVerificationReady and canResend derive the field's state
 * from mode and from which of value, code, region and number are set.
 */
public class ProfileFieldEditor {
    private final int fieldType;
    private int mode;
    private int status;
    
    private String code, number, region;
    
    private String value;
    private String pendingValue;

    public ProfileFieldEditor(int fieldType, int mode) {
        this.fieldType = fieldType;
        this.mode = mode;
        // Modes 0 and 1 send sendPfw, modes 2 to 4 send sendPfnee, and any other mode sends
        // neither; sendPfvg follows in every case.
        switch (mode) {
            case 0:
            case 1:
                ServerConnection.getInstance().sendPfw(fieldType);
                break;
            case 2:
            case 3:
            case 4:
                ServerConnection.getInstance().sendPfnee(fieldType);
                break;
        }
        ServerConnection.getInstance().sendPfvg(fieldType);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void handleResponse(String[] values) {
        // values[3] is parsed before the length check, so every response needs at least four
        // fields with a number in the fourth.
        status = Integer.parseInt(values[3]);
        // An error response carries its title in values[4] and its message in values[5], and the
        // status is not acted on.
        if (values.length > 4) {
            //errors
            ProgressScreen.getInstance().stop();
            ListScreen2.showMessage(values[4], values[5]);
            pendingValue = null;
            return;
        }

        switch (status) {
            // Statuses 0 and 2 both accept the pending value. It becomes value before DeviceInfo
            // is updated.
            case 0:
            case 2:
                value = this.pendingValue;
                switch (this.fieldType) {
                    case 0:
                        DeviceInfo.setFullName(value);
                        break;
                    case 1:
                        DeviceInfo.setStatusMessage(value);
                        break;
                    case 2:
                        // Any pending value other than M is stored as Female.
                        DeviceInfo.setGender("M".equals(pendingValue) ? "Male" : "Female");
                        break;
                    case 3:
                        ServerConnection.getInstance().sendMpg();
                        break;
                    case 4:
                    	// The relationship case returns early, so the profile is not refreshed and
                    	// pendingValue is not cleared.
                    	DeviceInfo.setRelation(Integer.parseInt(pendingValue));
                        return;
                    case 5:
                        DeviceInfo.setLookFor(Integer.parseInt(pendingValue));
                        break;
                    case 6:
                    case 7:
                        // Both location field types store the literal "..." rather than the
                        // submitted value.
                        DeviceInfo.setLocation("...");
                }
                // The profile screen is rebuilt and the profile requested again, so for field type
                // 3 sendMpg goes out twice.
                new ProfileScreen(Ads.menu).reload(true);
                ServerConnection.getInstance().sendMpg();
                break;
            case 1:
                ProgressScreen.getInstance().stop();
                ListScreen2.showMessage("Could not validate", "That is not a valid input for this field.");
                break;
            case 3:
                ProgressScreen.getInstance().stop();
                ListScreen2.showMessage("Try again", "Oops! Something went wrong. Please try again.");
                break;
            case 4:
                ProgressScreen.getInstance().stop();
                ListScreen2.showMessage("Limit reached", "You have reached your limit on changes.");
                break;
            case 5:
                ProgressScreen.getInstance().stop();
                ListScreen2.showMessage("Not allowed", "No more updates to this field is allowed.");
                break;
            case 6:
                ProgressScreen.getInstance().stop();
                ListScreen2.showMessage("Failure", "Oops! Something went wrong. Please try again later.");
                break;
        }
        // Cleared for every status that reaches here, including ones not listed, so a later
        // response cannot commit an old pending value.
        pendingValue = null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isComplete() {
        if (value == null) {
            return false;
        } else {
            switch (mode) {
                // Example: mode 1 also needs a code, modes 2 to 5 need both region and number, and
                // any other mode needs only value.
                case 1:
                    return code != null;
                case 2:
                case 3:
                case 4:
                case 5:
                    return number != null
                            && region != null;
                default:
                    return true;
            }
        }
    }

    public void setRegionAndNumber(String region, String number) {
        this.region = region;
        this.number = number;
    }

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isVerificationReady() {
		if (!this.isComplete()) {
			return false;
		}
		// region and number are required even in modes where isComplete does not ask for them.
		return number != null && region != null;
	}

	public String getCode() {
		return code;
	}

	public boolean isEditable() {
		if (!isComplete()) {
			return false;
		} else {
			switch (mode) {
			case 2:
			case 3:
			case 4:
			case 5:
			// Modes 2 to 6 lock the field once it is complete, and an incomplete field is never
			// editable.
			case 6:
				return false;
			default:
				return true;
			}
		}
	}

	public boolean canResend() {
		if (!isComplete()) {
			return false;
		}
		// Mode 5 never allows a resend.
		return mode != 5;
	}

	public void submitValue(ListScreen2 screen, String value) {
		// The value is stored before the request goes out so that handleResponse can commit it.
		this.pendingValue = value;
		ProgressScreen.getInstance().showMessage("Please Wait", screen);
		ServerConnection.getInstance().sendPfu(this.fieldType, value);
	}

	public void showVerification(ListScreen2 screen, boolean selectNewNumber) {
        // Nothing is shown while the screen is hidden or another dialog is open.
        if (!screen.isShown() || ListScreen2.hasDialog()) {
            return;
        }
        ListScreen2 parent = screen.getParentScreen();
        ActionMenu dialog = new ActionMenu(region, number);

        // The callback shows the screen's parent again only when selectNewNumber is true.
        dialog.setResultCallback(new VerificationCallback(this, selectNewNumber, parent));
        ListScreen2.showDialog(dialog);
    }
}
