/**
 * Lists settings entries and opens a screen or runs an action for each pick. Quit, shortcut help,
 * Help and About work without a connection, and checkReady gates the entries after them. Items are
 * told apart by reference for the three fields kept here and by label text for the rest, so a
 * changed label must be matched in onItemAction. The alert settings screen relies on its ten
 * Yes/No fields being its first ten items, because it reads them back by index.
 */
public class SettingsScreen extends ListScreen2 implements ItemListener {

   private CheckItem helpItem;
   private CheckItem aboutItem;
   private CheckItem quitItem;


   public SettingsScreen() {
      super("Settings");
      this.setParentScreen(Ads.menu);
      // Navigation wrap is turned off on hasVibrator platforms.
      if(AppServices.getPlatform().hasVibrator()) {
         this.setWrapNavigation(false);
      }

      this.appendItem(new CheckItem("Change Style", "Change", 23, this));
      this.appendItem(new CheckItem("General Settings", "Change", 23, this));
      this.appendItem(new CheckItem("Gateways", "Change", 23, this));
      this.appendItem(new CheckItem("Alert Settings", "Change", 23, this));
      // The shortcuts entry is left out in debug mode, so its branch below can only be reached
      // otherwise.
      if(!AppServices.getPlatform().isDebugMode()) {
         this.appendItem(new CheckItem("2go Shortcuts", "Change", 23, this));
      }

      this.appendItem(new CheckItem("Change Password", "Change", 23, this));
      this.appendItem(this.aboutItem = new CheckItem("About", 23, this));
      this.appendItem(this.helpItem = new CheckItem("Help", 23, this));
      this.appendItem(this.quitItem = new CheckItem("Quit", 23, this));
   }

   public void onItemAction(ListItem item) {
      String text = item.getText();
      ListScreen2 screen;
      TextButton visitButton;
      if(item == this.quitItem) {
         // On hasVibrator platforms, quitting prepares the exit and posts event 84 after 200 ms;
         // elsewhere a stock event is queued at once.
         if(AppServices.getPlatform().hasVibrator()) {
            AppServices.getAppHost().prepareExit();
            new DelayedTask(new AppEvent(84), 200L);
         } else {
            EventDispatcher.enqueue(AppEvent.emptyEvent15());
         }
      } else if("2go Shortcuts".equals(text)) {
         screen = new ListScreen2("Talkwave Shortcuts");
         screen.setParentScreen(this);
         screen.addTextLines("Talkwave Shortcut Keys");
         // The empty strings become blank spacer lines between the shortcut hints.
         screen.addLines(new String[]{"", "Press *0* anywhere for shortcut menu.", "", "In the main menu use keys *1* to *9* to view the corresponding screen.", "", "Press *1* to highlight your next message.", "", "Use *3* and *9* to scroll up and down faster."});
         screen.showScreen();
      } else if(item == this.helpItem) {
         visitButton = new TextButton("www.talkwave.example/help", AppCommandHandler.getInstance());
         visitButton.setCaption("Visit site");
         TextItem3 title = new TextItem3((new StringBuffer()).append("Talkwave ").append(Settings.getVersionString()).toString());
         title.setLayout(2);
         screen = new ListScreen2("Help", 18);
         screen.setWrapNavigation(false);
         screen.setParentScreen(this);
         screen.appendItem(title);
         screen.appendItem(new SeparatorItem());
         screen.appendItem(new TextItem3("Message Indicators:"));
         // These numbers match the ones ConfirmableBuddy.getIconIndex returns for message states 1
         // to 7.
         screen.appendItem(new GetterItem("Message sending", 38, false));
         screen.appendItem(new GetterItem("Message was sent", 39, false));
         screen.appendItem(new GetterItem("Message on friend\'s phone", 40, false));
         screen.appendItem(new GetterItem("Message was read", 41, false));
         screen.appendItem(new GetterItem("Message not sent. Try again", 42, false));
         screen.appendItem(new SeparatorItem());
         screen.appendItem(new TextItem3("Presence Indicators:"));
         screen.appendItem(new GetterItem("Online", 32, false));
         screen.appendItem(new GetterItem("Away", 34, false));
         screen.appendItem(new GetterItem("Offline with notifications", 33, false));
         screen.appendItem(new GetterItem("Offline", 35, false));
         screen.appendItem(new SeparatorItem());
         screen.appendItem(new TextItem3("For more help:"));
         screen.appendItem(visitButton);
         screen.showScreen();
      } else if(item == this.aboutItem) {
         // The text is built from the MIDlet-Name application property and the version string.
         showMessage("About", (new StringBuffer()).append(AppServices.getAppProperty("MIDlet-Name")).append(" ").append(Settings.getVersionString()).append("").append("    ").append("\u00a9 Talkwave Labs").append(" 2015  www.talkwave.example    View our privacy policy and terms at:  www.talkwave.example/privacy").toString());
      }

      // the remaining entries need a server connection
      if(!ServerConnection.getInstance().checkReady()) {
         return;
      }

      if("Change Style".equals(text)) {
         MessageFeed.getInstance().setParentScreen(this);
         MessageFeed.getInstance().showScreen();
      } else if("General Settings".equals(text)) {
         (new GeneralSettingsForm()).loadSettings(this);
      } else if("Change Password".equals(text)) {
         // All three fields take at most 10 characters. The old-password field uses numeric mode
         // only when the stored password is all digits, while the two new fields always do.
         int maxLength = 10;
         screen = new ListScreen2("Change Password", 16);
         TextFieldItem oldPassword = new TextFieldItem("Old Password:", maxLength, null, this);
         oldPassword.setPadding(8);
         if(StringUtil.isNumeric(DeviceInfo.getPassword())) {
            oldPassword.setNumericMode(true);
         }

         oldPassword.setPendingSubmit(true);
         TextFieldItem newPassword = new TextFieldItem("New Password:", maxLength, null, this);
         newPassword.setNumericMode(true);
         newPassword.setPendingSubmit(true);
         TextFieldItem confirmPassword = new TextFieldItem("Confirm Password:", maxLength, null, this);
         confirmPassword.setNumericMode(true);
         confirmPassword.setPendingSubmit(true);
         screen.addItemWithLabel(oldPassword, "Old Password:");
         screen.addItemWithLabel(newPassword, "New Password:");
         screen.addItemWithLabel(confirmPassword, "Confirm Password:");
         screen.appendItem(new TextButton("Submit", AppCommandHandler.getInstance()));
         screen.setParentScreen(this);
         screen.showScreen();
      } else if("Alert Settings".equals(text)) {
         screen = new ListScreen2("Alert Settings", 19);
         DropDownField volumeField = new DropDownField("Sound Volume", AppCommandHandler.getInstance());
         Object placeholder = null;

         // The ten Yes/No fields are appended first, at indexes 0 to 9, and the second loop below
         // depends on that order.
         for(int i = 0; i < 10; ++i) {
            DropDownField alertField = new DropDownField("", AppCommandHandler.getInstance());
            alertField.addOption("Yes");
            alertField.addOption("No");
            if(i == 0) {
               // Only the first field gets the smaller top margin.
               alertField.setMarginTop(1);
               screen.appendItem(alertField);
            } else {
               alertField.setMarginTop(8);
               screen.appendItem(alertField);
            }

            // Labels go through settingIndexMap, so field i shows the setting stored at
            // settingIndexMap[i].
            alertField.setLabel(StatusTexts.notificationLabels[AppCommandHandler.settingIndexMap[i]]);
         }

         volumeField.setMarginTop(8);
         volumeField.addOption("Off");
         volumeField.addOption("Soft");
         volumeField.addOption("Medium");
         volumeField.addOption("Loud");
         // Volume maps to a choice: 0 is Off, 1 to 33 Soft, 34 to 66 Medium, above 66 Loud. For
         // example, 50 shows Medium, and a negative value matches no branch and leaves the field
         // unset.
         int volume = DeviceInfo.getVolume();
         if(volume == 0) {
            volumeField.setText("Off");
         } else if(volume > 0 && volume <= 33) {
            volumeField.setText("Soft");
         } else if(volume > 33 && volume <= 66) {
            volumeField.setText("Medium");
         } else if(volume > 66) {
            volumeField.setText("Loud");
         }

         screen.addItemWithLabel(volumeField, "Sound Volume");

         for(int i = 0; i < 10; ++i) {
            // Each field is set from the same mapped setting its label came from, turned into Yes
            // or No.
            String value = StringUtil.toYesNo(DeviceInfo.isAlertEnabled(AppCommandHandler.settingIndexMap[i]));
            ((DropDownField)screen.getItem(i)).setText(value);
         }

         screen.setParentScreen(this);
         screen.showScreen();
      } else if("Gateways".equals(text)) {
         GatewaysListForm.getInstance().setParentScreen(this);
         GatewaysListForm.getInstance().showScreen();
      }

   }
}
