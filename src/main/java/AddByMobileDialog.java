/**
 * A form with a phone-mode number field and an Add Friend button. It sends the entered number to
 * the server and then returns to the contacts form. showWith must be called to fill the field,
 * attach the parent screen and show the form. onItemAction does the sending.
 */
public class AddByMobileDialog extends ListScreen2 implements ItemListener, ActionListener {
   private TextFieldItem mobileField = new TextFieldItem("Mobile Number:", 14, this, this);
   private TextButton addButton = new TextButton("Add Friend", this);

   public AddByMobileDialog() {
      super("Add Friend");
      this.mobileField.setLabelVisible(true);
      this.mobileField.setPhoneMode(true);
      this.appendItem(this.mobileField);
      this.appendItem(this.addButton);
   }

   public void showWith(String number, ListScreen2 parent) {
      if(number == null) {
         this.mobileField.setText("");
      } else {
         this.mobileField.setText(number);
      }

      this.setFocusedItem(0);
      this.setParentScreen(parent);
      this.showScreen();
   }

   public void onItemAction(ListItem item) {
      // Any item other than the button or the field goes back without sending. A blank number
      // still switches to the contacts form but sends nothing.
      if(item != this.addButton && item != this.mobileField) {
         this.goBack();
      } else {
         if(!StringUtil.isBlank(this.mobileField.getText())) {
            ServerConnection.getInstance().sendRan(this.mobileField.getText());
         }

         Ads.contactsForm.showScreen();
      }

   }

   public void onResult(Object source) {
   }

   public void onResultMessage(Object source, String text) {
   }
}
