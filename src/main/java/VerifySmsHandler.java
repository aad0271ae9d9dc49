/**
 * Yes/No handler for the SMS confirmation: Yes sends an SMS to the tariff entry's owner containing
 * a fixed prefix plus the username, and No runs no code here.
 */
class VerifySmsHandler implements SoftKeyHandler {
    private final GetterItem smsTariff;
    private final ProfileScreen profileScreen;

    VerifySmsHandler(ProfileScreen profileScreen, GetterItem smsTariff) {
        this.profileScreen = profileScreen;
        this.smsTariff = smsTariff;
    }

    public void onRightKey() {
    }

    public void onLeftKey() {
        AppServices.sendSms(smsTariff.getOwner(), "Parlo verify app " + DeviceInfo.getUsername());
    }

    public String rightLabel() { return "No"; }

    public String leftLabel() {
        return "Yes";
    }
}
