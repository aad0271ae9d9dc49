/**
 * Holds the send state of a chat message and reacts to state changes with ServerConnection calls.
 * State 1 sends the message and falls back to state 2 when the send returns false. States 4 and 6
 * send two acknowledgement calls keyed by conversation type and start time, and move to 5 and 7
 * when those succeed. startTime doubles as a schedule marker, with -1 meaning unset; markSendTime
 * and clearSendTime change it and re-add the message to MessageCache. getIconIndex maps each state
 * to an icon number, and isStale reports messages older than one minute.
 */
public class ConfirmableBuddy extends ScreenBase {

   /**
    * Stamped once at construction; isStale measures the message's age from it.
    */
   long createdTime = System.currentTimeMillis();
   protected long extraValue;


   public void onStateChanged() {
      switch(this.state) {
      case 1:
         if(!ServerConnection.getInstance().sendMessage(this)) {
            this.setState(2);
         }
      // Case 1 falls into this return, so nothing else runs after the send in the same call.
      case 2:
      case 3:
      default:
         return;
      case 4:
         // Without an active connection the state stays 4, so the call can be made again later.
         if(!ServerConnection.getInstance().isActive()) {
            return;
         }

         if(ServerConnection.getInstance().sendM2der(this.getConversation().getType(), this.getStartTime(), 0)) {
            this.setState(5);
            return;
         }

         return;
      case 5:
         return;
      case 6:
         if(!ServerConnection.getInstance().isActive()) {
            return;
         }

         if(ServerConnection.getInstance().sendM2rer(this.getConversation().getType(), this.getStartTime(), 0)) {
            this.setState(7);
            return;
         }
      }

   }

   public final int getColorStyle() {
      return DeviceInfo.getTextColor();
   }

   public String getDisplayText() {
      return (new StringBuffer()).append(DeviceInfo.getTextColorCode()).append(this.text).toString();
   }

   public final boolean isScheduled() {
      return this.startTime != -1L;
   }

   /**
    * States 1 to 7 map to 38 to 42, the same numbers the Settings Help screen pairs with its
    * message indicator labels.
    */
   public int getIconIndex() {
      switch(this.state) {
      case -1:
         return -1;
      case 0:
      default:
         return -1;
      case 1:
         return 38;
      case 2:
         return 42;
      case 3:
         return 39;
      case 4:
      case 5:
         return 40;
      case 6:
      case 7:
         return 41;
      }
   }

   public final boolean isStale() {
      // For example, a message created at time t counts as stale from t+60001 ms onward.
      return this.createdTime + 60000L < System.currentTimeMillis();
   }

   public final void clearSendTime() {
      this.startTime = -1L;
      MessageCache.addBase(this.getConversation(), this);
   }

   public final void markSendTime() {
      this.startTime = DeviceInfo.nextId();
      MessageCache.addBase(this.getConversation(), this);
   }

   /**
    * Lets setState(1) pass again from any state, for a resend; a message without an id takes a
    * new one from the server's range.
    */
   public final void markFailed() {
      this.state = -1;
      if(!this.isScheduled()) {
         this.markSendTime();
      }
   }

   public boolean isTextOnly() {
      return this.getType() == 1;
   }

   /**
    * False for a failed message (state 2), which flushPending takes up again.
    */
   public boolean isComplete() {
      return this.state != 2;
   }

   /**
    * Puts a failed message back in state 1; the caller's onStateChanged then sends it.
    */
   public void resumeDownload() {
      this.markFailed();
      this.state = 1;
   }
}
