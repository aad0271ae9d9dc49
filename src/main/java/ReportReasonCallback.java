/**
 * Relays the typed reason from the editor to the report listener, paired with the other-reason id;
 * a plain result with no text sends nothing.
 */
class ReportReasonCallback implements ActionListener {

   private final ReportAbuseScreen screen;

   ReportReasonCallback(ReportAbuseScreen screen) {
      this.screen = screen;
   }

   public void onResult(Object source) {}

   public void onResultMessage(Object source, String reason) {
      Object[] values = new Object[]{new Integer(ReportAbuseScreen.getOtherReasonId(this.screen)), reason};
      ReportAbuseScreen.getListener(this.screen).accept(this.screen, 3, values);
   }

}
