/**
 * Builds a registration form with name, username, gender, birthday and location fields, and keeps
 * one shared instance that getInstance creates on first use. The screen starts in a loading state.
 * onResponseParsed fills the location choices from ResponseTable and clears loading, or drops the
 * location field when the table is empty. Submitting stores the username in DeviceInfo, sends two
 * register notices and then one ten-slot registration array to ServerConnection, and puts the
 * screen back into loading. Only onResponseParsed, onRegistrationError and onUsernameTaken turn
 * loading off again. A username clash opens a dialog whose UsernameTakenCallback can write the
 * suggested name back and submit again through the static accessors.
 */
public class AccountManager extends ListScreen2 implements ItemListener, ResponseCallback, DateListener {

   public static String emptyText = "";
   private static AccountManager instance;
   private ValidatedTextField firstNameField;
   private ValidatedTextField lastNameField;
   private ValidatedTextField usernameField;
   private DropDownField genderField;
   private DatePicker birthdayField;
   private DropDownField locationField;
   /**
    * True while the location field is out of the list because an empty response table arrived;
    * submit then sends an empty location slot.
    */
   private boolean locationsPending;
   private TextButton submitButton;


   private AccountManager() {
      super("Talkwave");
      this.firstNameField = new ValidatedTextField("firstName", "First Name", 35, null, null, this);
      this.lastNameField = new ValidatedTextField("lastName", "Last Name", 35, null, null, this);
      this.usernameField = new ValidatedTextField("username", "Choose a Username", 25, null, null, this);
      this.genderField = DropDownField.withValues("Your Gender");
      this.birthdayField = new DatePicker("birthday", "Birthday", this);
      this.locationField = DropDownField.withValues("Location");
      this.submitButton = new TextButton("Submit", this);
      this.shortcutsEnabled = false;
      // Both name fields are upper-cased and required, while the username field only gets
      // sanitized mode.
      this.firstNameField.setUpperCase(true);
      this.firstNameField.setRequired(true);
      this.lastNameField.setUpperCase(true);
      this.lastNameField.setRequired(true);
      this.usernameField.setSanitizedMode();
      this.genderField.addOption("Female", "F");
      this.genderField.addOption("Male", "M");
      this.addTextLines("Please enter your details.");
      this.appendItem(this.firstNameField);
      this.appendItem(this.lastNameField);
      this.appendItem(this.usernameField);
      this.appendItem(this.genderField);
      this.appendItem(this.birthdayField);
      this.appendItem(this.locationField);
      this.appendItem(this.submitButton);
      // Stays loading until onResponseParsed runs and either fills the location options or removes
      // the field.
      this.setLoading(true);
      this.backLabel = "Back";
   }

   /**
    * Creates the form lazily; later calls return the same object, so field contents survive
    * between showings.
    */
   public static AccountManager getInstance() {
      if(instance == null) {
         instance = new AccountManager();
      }

      return instance;
   }

   protected void onShow() {
      super.onShow();
      // The connection is unpaused every time this screen appears.
      ServerConnection.getInstance().setPaused(false);

      // Focus moves to the first DateItem that fails isValid, so the user lands on the first field
      // still to fill; if every one is valid, focus stays where the superclass left it.
      for(int i = 0; i < this.size(); ++i) {
         if(this.getItem(i) instanceof DateItem && !((DateItem)this.getItem(i)).isValid()) {
            this.setFocusedItem(i);
            break;
         }
      }

   }

   public void showNotify() {
      super.showNotify();
      // This is sent on every showNotify, not only on the first display.
      ServerConnection.getInstance().sendPlatformId(4);
   }

   public void onItemAction(ListItem item) {
      // Actions go ahead only while isConnected() is true. Otherwise the connection status is shown.
      if(!ServerConnection.getInstance().isConnected()) {
         ListScreen2.showConnectionStatus();
      } else {
         // Only the submit button acts; any other item reaching this branch does nothing.
         if(item == this.submitButton) {
            this.setLoading(true);
            // Satisfied date and drop-down items leave the list before the values are read. The
            // values still come from the field objects this form holds in its own references.
            this.removeInvalidFields();
            DeviceInfo.setUsername(this.usernameField.getText());
            ServerConnection.getInstance().sendRegisterContactsSent();
            ServerConnection.getInstance().sendRegisterListSent();
            // Slot order: empty, mobile number, username, first name, last name, gender code (F or
            // M from addOption), birthday, location value (empty while locationsPending), then two
            // empty slots, ten entries in all.
            ServerConnection.getInstance().sendRegs(new String[]{"", DeviceInfo.getMobileNumber(), DeviceInfo.getUsername(), this.firstNameField.getValue(), this.lastNameField.getValue(), this.genderField.getSelectedValue(), this.birthdayField.getValue(), this.locationsPending?"":this.locationField.getSelectedValue(), "", ""});
         }

      }
   }

   private void removeInvalidFields() {
      // Deletes each DateItem that passes isValid and each DropDownField with a selection. After a
      // removal i steps back, so the item that shifted into index i is checked too.
      for(int i = 0; i < this.size(); ++i) {
         if(this.getItem(i) instanceof DateItem && ((DateItem)this.getItem(i)).isValid()) {
            this.remove(i);
            --i;
         }

         if(this.getItem(i) instanceof DropDownField && ((DropDownField)this.getItem(i)).hasSelection()) {
            this.remove(i);
            --i;
         }
      }

   }

   public void onResponseParsed() {
      String[] keys = ResponseTable.getKeys();
      String[] values = ResponseTable.getValues();
      // The first empty table removes the location field. A second empty table while pending takes
      // the else branch: options are cleared, none are added, and the field goes back in.
      if(ResponseTable.isEmpty() && !this.locationsPending) {
         this.locationsPending = true;
         this.removeItem(this.locationField);
      } else {
         this.locationField.clearOptions();

         for(int i = 0; i < keys.length; ++i) {
            // keys[i] becomes the shown label and values[i] the value that getSelectedValue later
            // returns for submit.
            this.locationField.addOption(keys[i], values[i]);
         }

         if(this.locationsPending) {
            this.locationsPending = false;
            // The field is re-inserted just before the submit button, and only if it is not
            // already in the list, so repeated responses cannot add it twice.
            if(this.indexOfItem(this.locationField) == -1) {
               this.insertItem(this.locationField, this.indexOfItem(this.submitButton));
            }
         }
      }

      this.setLoading(false);
   }

   protected String getLoadingText() {
      return "Registering...";
   }

   public void onRegistrationError(String message) {
      this.setLoading(false);
      showMessage("Talkwave", message);
   }

   public void onUsernameTaken(String suggestedUsername) {
      this.setLoading(false);
      UsernameTakenCallback callback = new UsernameTakenCallback(this, suggestedUsername);
      // The dialog names both the rejected and the suggested username; the callback holds this
      // form so its Ok key can resubmit.
      ListScreen2.showDialog(new NavigationForm(callback, "Talkwave", (new StringBuffer()).append("The username you entered *").append(this.usernameField.getValue()).append("* is already taken.    The username *").append(suggestedUsername).append("* is available, click *Ok* to use this username and complete your registration.").toString()));
   }

   public void onFieldChanged(DateItem field) {
      // Each DateItem change goes to the server at once instead of waiting for submit.
      ServerConnection.getInstance().sendFieldValue(field);
   }

   public void onFieldStateChanged(DateItem field, boolean state) {}

   public void goBack() {
      // Back always returns to the mobile-number screen.
      MobileNumberScreen.getInstance().showScreen();
   }

   public String getUsername() {
      // Reads getText, while the clash dialog reads getValue; submit stores the getText form in
      // DeviceInfo and sends that.
      return this.usernameField.getText();
   }

   /**
    * These package-level accessors let UsernameTakenCallback reach the private username field and
    * submit button.
    */
   static ValidatedTextField getUsernameField(AccountManager form) {
      return form.usernameField;
   }

   static TextButton getSubmitButton(AccountManager form) {
      return form.submitButton;
   }

}
