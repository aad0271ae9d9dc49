/**
 * Draws one list row for a FastlaneEntry: a highlight band when selected, a box filled with the
 * entry's level colour and outlined, the avatar or an empty square, the title with an unread icon,
 * and the description below. The layout values are static and shared by every row. Paddings are
 * fixed from the screen width when the class loads. iconY and titleY stay -1 until computeHeight
 * first runs, so computeHeight must be called before paint. Focus, show, click and resize hooks
 * pass through to the entry or to the parent list.
 */
public class ContactItem2 extends ListItem {
   private static final int paddingLeft = StringUtil.percentOf(DisplayBase2.screenWidth, 3);
   private static final int paddingRight;
   private static final int paddingTop;
   private static final int paddingBottom;
   private static final Font2 selectedTitleFont;
   private static final Font2 titleFont;
   private static final Font2 descriptionFont;
   /**
    * A value of -1 marks the vertical positions as not yet computed; computeHeight fills them in.
    */
   private static int iconY;
   private static int titleY;
   private static int rowY;
   private FastlaneEntry contact;

   static {
      paddingRight = paddingLeft;
      paddingTop = StringUtil.percentOf(DisplayBase2.screenWidth, 2);
      paddingBottom = paddingTop;
      selectedTitleFont = ThemeManager.plainStyleAlt;
      titleFont = ThemeManager.plainStyle;
      descriptionFont = ThemeManager.smallStyle;
      iconY = -1;
      titleY = -1;
      rowY = -1;
   }

   public ContactItem2(FastlaneEntry contact) {
      this.contact = contact;
   }

   /**
    * Draws the row background, the contact image or an empty square of avatarSize size, then the
    * title with an unread marker and the description below.
    */
   public void paint(Painter painter, int width, int height, boolean selected) {
      if (selected) {
         painter.setColor(ThemeManager.getAccentColor());
         painter.fillRect(0, paddingTop, width, height - paddingBottom);
      }

      // The entry's level value is used directly as the fill colour of the row box.
      painter.setColor(contact.getLevel());
      painter.fillRect(paddingLeft, paddingTop, width - paddingRight - paddingLeft, height - paddingBottom);
      painter.setColor(ThemeManager.getWarnColor());
      painter.drawRect(paddingLeft, paddingTop, width - paddingRight - paddingLeft, height - paddingBottom);
      // This is 4 px inside the left padding; both the avatar and, later, the text column start
      // from this x.
      int textX = paddingLeft + 2 + 2;
      int textY = paddingTop;
      PixelImage image = contact.getImage();
      if (image == null) {
         painter.setColor(ThemeManager.getTextColorCopy());
         painter.drawRect(textX, iconY, ThemeManager.avatarSize - 1, ThemeManager.avatarSize - 1);
      } else {
         painter.drawImage(image, textX, iconY, 20);
      }

      // The two nested outlines give the selected avatar a border 2 px thick.
      if (selected) {
         painter.setColor(ThemeManager.getAccentColor());
         painter.drawRect(textX, iconY, ThemeManager.avatarSize - 1, ThemeManager.avatarSize - 1);
         painter.drawRect(textX + 1, iconY + 1, ThemeManager.avatarSize - 1 - 2, ThemeManager.avatarSize - 1 - 2);
      }

      // The text column starts 4 px to the right of the avatar.
      textX += ThemeManager.avatarSize + 4;
      // The clip limit comes from the screen width, not the width argument.
      int maxX = DisplayBase2.screenWidth - paddingRight - 2;
      painter.setColor(contact.getCount());
      if (selected) {
         painter.setFont(selectedTitleFont);
      } else {
         painter.setFont(titleFont);
      }

      // drawClipped returns the x where the title ended, so the unread icon sits 2 px after the
      // visible title text.
      int titleEnd = StringUtil.drawClipped(painter, contact.getTitle(), textX, titleY, maxX, painter.getFont(), 20);
      if (contact.isUnread()) {
         titleEnd = titleEnd + 2;
         ThemeManager.drawIcon(painter, (byte)23, titleEnd, titleY, 20);
      }

      // The description goes one line below the title, measured with whichever title font was
      // chosen above.
      textY = titleY + painter.getFont().getHeight();
      StringUtil.drawClipped(painter, contact.getDescription(), textX, textY, maxX, descriptionFont, 20);
   }

   public int computeHeight() {
      int iconSpan = ThemeManager.getIconSpan();
      // Text needs the taller of the title style and the icon span, plus one description line. For
      // example, with title 16, icon span 18 and description 12, this gives 30.
      int textHeight = Math.max(ThemeManager.pickStyle(true).getHeight(), iconSpan) + descriptionFont.getHeight();
      // The taller of the avatar and the text block decides the row. With paddings 4, avatar 32
      // and text 30, the avatar wins: 4+4+32+4+4 = 48.
      if (textHeight < ThemeManager.avatarSize) {
         itemHeight = paddingTop + 4 + ThemeManager.avatarSize + 4 + paddingBottom;
      } else {
         itemHeight = paddingTop + 4 + textHeight + 4 + paddingBottom;
      }

      // Only the first call sets the shared positions. Icon and title are both placed at the top
      // inset.
      if (titleY == -1) {
         iconY = paddingTop + 4;
         titleY = paddingTop + 4;
      }

      return itemHeight;
   }

   public void onFocus() {
      super.onFocus();
      parent.setCommandListener(contact);
      parent.shiftItem(this, getHeight(), getDisplayHeight());
   }

   public void onShow() {
      super.onShow();
      // This passes the same two heights as onFocus, in swapped order.
      parent.shiftItem(this, getDisplayHeight(), getHeight());
   }

   public boolean isMenuOpen() {
      return true;
   }

   public void onClick() {
      contact.markRead();
   }

   public boolean isTappable() {
      return true;
   }

   public void onResize(int x, int y) {
      contact.onSelect();
   }

   public boolean isInteractive() {
      return true;
   }
}
