/**
 * Sends a friend request by mobile number; the field accepts up to 14 characters in phone mode.
 */
public class AddByMobileDialog extends BaseScreen implements ItemListener, TextInputListener {
   private TextFieldItem mobileField = new TextFieldItem("Mobile Number:", 14, this, this);
   private ButtonItem addButton = new ButtonItem("Add Friend", this);

   public AddByMobileDialog() {
      super("Add Friend");
      this.mobileField.setLabelVisible(true);
      this.mobileField.setPhoneMode(true);
      this.appendItem(this.mobileField);
      this.appendItem(this.addButton);
   }

   public void showWith(String number, BaseScreen parent) {
      if(number == null) {
         this.mobileField.setText("");
      } else {
         this.mobileField.setText(number);
      }

      this.setFocusedItem(0);
      this.setParentScreen(parent);
      this.showScreen();
   }

   /**
    * Both the button and the field's own action submit; any other item goes back. A blank number
    * sends nothing but still returns to the main screen.
    */
   public void onItemAction(UiItem item) {
      if(item != this.addButton && item != this.mobileField) {
         this.goBack();
      } else {
         if(!TextUtil.isBlank(this.mobileField.getText())) {
            Session.getInstance().sendRan(this.mobileField.getText());
         }

         Ads.mainScreen.showScreen();
      }

   }

   public void onEvent(Object source) {
   }

   public void onChatEvent(Object source, String text) {
   }
}
