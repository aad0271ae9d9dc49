/*
 * Wraps a platform TextBox used to compose a message, with commands for sending, smileys, mentions
 * and word formatting. commandAction only posts each command as an event, and onCommand does the
 * work later. Inserted items such as picked smileys or encoded tokens are shown as readable text.
 * The replacements table remembers how to turn that text back into its token, and SEND applies it
 * before passing the result to the listener and returning to returnScreen. Until show stores a
 * listener, every command just returns to returnScreen, which falls back to Ads.menu.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextEditor implements ResponseHandler, ValueChangeListener, DialogListener, CommandListener {

   /**
    * All six are screen-type commands; priorities 0 to 5 fix their order in the menu.
    */
   private static final Command SEND;
   private static final Command SMILEYS;
   private static final Command MENTION;
   private static final Command UNDERLINE;
   private static final Command ITALICS;
   private static final Command BOLD;
   private TextBox textBox;
   private ActionListener listener;
   private ListScreen2 returnScreen;
   /**
    * Maps shown text to the encoded token it stands for; expandTokens and onResponse fill it, and
    * SEND uses and clears it.
    */
   private Hashtable replacements;
   private boolean mentionsEnabled;


   static {
      SEND = new Command("Send", 4, 0);
      SMILEYS = new Command("Smileys", 4, 1);
      MENTION = new Command("Mention Someone", 4, 2);
      UNDERLINE = new Command("Underline Word", 4, 3);
      ITALICS = new Command("Italics Word", 4, 4);
      BOLD = new Command("Bold Word", 4, 5);
   }

   public TextEditor(boolean mentionsEnabled) {
      super();
      this.mentionsEnabled = mentionsEnabled;
      this.createTextBox();
   }

   private void createTextBox() {
      // Starts with capacity 1000 and any-text constraint; show then sets the max size for each
      // use.
      this.textBox = new TextBox("", "", 1000, 0);
      StringUtil.setBoxCommands(this.textBox, this.buildCommands());
   }

   public void show(String title, ActionListener listener, ListScreen2 returnScreen, int maxSize) {
      this.listener = listener;
      this.returnScreen = returnScreen;
      // Some platforms need a fresh TextBox on each show, which drops earlier text and rebuilds
      // the command set.
      if(AppServices.getPlatform().needsNewTextBox()) {
         this.createTextBox();
      }

      this.textBox.setTitle("Send");
      // Leftover text as long as the new limit or longer is cleared first rather than left to
      // setMaxSize.
      if(this.textBox.getString().length() >= maxSize) {
         StringUtil.setContent(this.textBox, "");
      }

      this.textBox.setMaxSize(maxSize);
      AppServices.getScreen().showDialog(this.textBox, this);
   }

   public void setText(String text) {
      StringUtil.setContent(this.textBox, this.expandTokens(text));
   }

   // Replaces encoded tokens (starting with char 5) by their display text and remembers the original token.
   private String expandTokens(String text) {
      if(StringUtil.isEmpty(text)) {
         return "";
      } else if(text.indexOf(5) == -1) {
         return text;
      } else {
         StringBuffer buffer = new StringBuffer();
         int start = text.indexOf(5);
         buffer.append(text.substring(0, start));
         // A token runs from char 5 through the second dot after it. For example, in x, char 5,
         // then a.b.y, start is 1 and end is 5, so the token spans indexes 1 to 5; trim drops the
         // leading char 5, and the split yields a and b.
         int end = text.indexOf(".", text.indexOf(".", start) + 1);
         String token = text.substring(start, end + 1);
         String unused = "";
         String[] parts = StringUtil.split(token.trim(), '.');
         String displayText;
         // Tokens that lookupColorIndex does not know get their text from a table entry, or keep
         // the raw trimmed token, and are recorded for SEND. Known ones are shown through
         // EmoticonGrid.keyToText and are not recorded.
         if(ThemeManager.lookupColorIndex(token) == -1) {
            if(TableCache.getInstance().getEntry(parts[0], parts[1]) == null) {
               displayText = token.trim();
            } else {
               displayText = TableCache.getInstance().getEntry(parts[0], parts[1]).getText();
            }
            if(this.replacements == null) {
               this.replacements = new Hashtable();
            }

            this.replacements.put(displayText, text.substring(start, end + 1));
         } else {
            displayText = (String)EmoticonGrid.keyToText.get(token.trim());
         }

         buffer.append(displayText);
         buffer.append(text.substring(end + 1, text.length()));
         // Recurses on the rebuilt string so that each later token is expanded in turn.
         return this.expandTokens(buffer.toString());
      }
   }

   public static void applyFormatting(TextBox box, Command command) {
      String text = box.getString();
      // Wrapping adds two characters, so it is skipped when the box is empty or when the result
      // would pass the box's max size.
      if(text.length() == 0 || text.length() + 2 > box.getMaxSize()) {
         return;
      }

      if(command == BOLD) {
         StringUtil.setContent(box, StringUtil.wrapLastWord(text, '*'));
      } else if(command == UNDERLINE) {
         StringUtil.setContent(box, StringUtil.wrapLastWord(text, '_'));
      } else if(command == ITALICS) {
         StringUtil.setContent(box, StringUtil.wrapLastWord(text, '/'));
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      // Commands are queued as events, and the actual work happens in onCommand.
      EventDispatcher.enqueue(AppEvent.commandEvent(this, command));
   }

   public void onResponse(Object source, String[] values) {
      // Inserted text that would overflow is dropped, but the box is shown again either way.
      if(this.textBox.getString().length() + values[0].length() <= this.textBox.getMaxSize()) {
         StringUtil.setContent(this.textBox, (new StringBuffer()).append(this.textBox.getString()).append(values[0]).toString());
         if(!StringUtil.isEmpty(values[1])) {
            if(this.replacements == null) {
               this.replacements = new Hashtable();
            }

            this.replacements.put(values[0], values[1]);
         }
      }

      AppServices.getScreen().showDialog(this.textBox, this);
   }

   public void onError(Object source) {
      AppServices.getScreen().showDialog(this.textBox, this);
   }

   public void onValueChanged(Object source, Object value) {
      String mention = "";
      if(value instanceof String) {
         // A non-string value adds nothing.
         mention = (new StringBuffer()).append('@').append((String)value).append(" ").toString();
      }

      // A mention is added only if the result stays below the max size. For example, with max 50
      // and 40 characters already in the box, it takes a mention of at most 9 characters.
      if(this.textBox.getString().length() + mention.length() >= this.textBox.getMaxSize()) {
         return;
      }

      StringUtil.setContent(this.textBox, (new StringBuffer()).append(this.textBox.getString()).append(mention).toString());
      AppServices.getScreen().showDialog(this.textBox, this);
   }

   public void onCommand(Command command) {
      // Without a return screen, commands go back to Ads.menu.
      if(this.returnScreen == null) {
         this.returnScreen = Ads.menu;
      }

      if(this.listener == null) {
         AppServices.getScreen().showScreen(this.returnScreen);
      } else if(command == SEND) {
         // Newlines become two spaces before trimming; empty text is still handed to the listener.
         String text = StringUtil.replace(this.textBox.getString(), "\n", "  ");
         text = text.trim();
         if(text.equals("")) {
            this.listener.onResultMessage(this, text);
            AppServices.getScreen().showScreen(this.returnScreen);
            return;
         }

         String key;
         // Emoticon text is swapped for its key only when the message is longer than two
         // characters, and each textToKey entry is applied in turn.
         if(text.length() > 2) {
            for(Enumeration keys = EmoticonGrid.textToKey.keys(); keys.hasMoreElements(); text = StringUtil.replace(text, key, (String)EmoticonGrid.textToKey.get(key))) {
               key = (String)keys.nextElement();
            }
         }

         if(this.replacements != null) {
            // Each remembered display text is swapped back to its token, then the table is cleared
            // so the next message starts empty.
            for(Enumeration keys = this.replacements.keys(); keys.hasMoreElements(); text = StringUtil.replace(text, key, (String)this.replacements.get(key))) {
               key = (String)keys.nextElement();
            }

            this.replacements = null;
         }

         this.listener.onResultMessage(this, text);
         AppServices.getScreen().showScreen(this.returnScreen);
      } else if(command == MENTION) {
         // The mention picker opens only from a ChatPanel, though the parent screen is set either
         // way.
         if(this.returnScreen instanceof ChatPanel) {
            ImageScreen.getInstance().showMentionPicker(this);
         }

         ImageScreen.getInstance().setParentScreen(this.returnScreen);
      } else if(command == SMILEYS) {
         (new SmileyPickerScreen()).setCallback(this);
      } else if(command == TextFieldItem.backCommand) {
         // Back reports a result without text to the listener.
         this.listener.onResult(this);
         AppServices.getScreen().showScreen(this.returnScreen);
      } else {
         // Any remaining command, which covers the three formatting commands, goes to
         // applyFormatting.
         applyFormatting(this.textBox, command);
      }

   }

   public Vector buildCommands() {
      Vector commands = new Vector();
      commands.addElement(SEND);
      commands.addElement(SMILEYS);
      // Mention is offered only when the constructor enabled it.
      if(this.mentionsEnabled) {
         commands.addElement(MENTION);
      }

      commands.addElement(UNDERLINE);
      commands.addElement(ITALICS);
      commands.addElement(BOLD);
      commands.addElement(TextFieldItem.backCommand);
      return commands;
   }

   public String getText() {
      return this.textBox.getString();
   }

}
