/**
 * Handles the two soft keys of the username-clash dialog for AccountManager. Ok returns to the
 * form, puts the suggested name in the username field and submits again as if the submit button
 * were pressed; Cancel only returns to the form.
 */
class UsernameTakenCallback implements SoftKeyHandler {

   private final String suggestedUsername;
   private final AccountManager form;

   UsernameTakenCallback(AccountManager form, String suggestedUsername) {
      this.form = form;
      this.suggestedUsername = suggestedUsername;
   }

   public String leftLabel() {
      return "Ok";
   }

   public String rightLabel() {
      return "Cancel";
   }

   public void onLeftKey() {
      this.form.showScreen();
      AccountManager.getUsernameField(this.form).setText(this.suggestedUsername);
      this.form.onItemAction(AccountManager.getSubmitButton(this.form));
   }

   public void onRightKey() {
      this.form.showScreen();
   }

}
