/**
 * Handles the Clear Messages confirmation. Continue detaches the contact's cached messages,
 * empties its chat view back to the welcome text and saves the chat. Cancel does nothing here.
 */
class ClearChatConfirm implements SoftKeyHandler {
   private final ChatRoom2 contact;

   ClearChatConfirm(ChatRoom2 contact) {
      this.contact = contact;
   }

   public void onRightKey() {
   }

   public void onLeftKey() {
      ChatRoom2.triggerDetach(this.contact);
      this.contact.chatView.clear();
      this.contact.chatView.showWelcome();
      ConversationStore.getInstance().saveChat(this.contact);
   }

   public String rightLabel() {
      return "Cancel";
   }

   public String leftLabel() {
      return "Continue";
   }
}
