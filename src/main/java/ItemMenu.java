import java.util.Vector;

public class ItemMenu implements ItemListener, CommandTarget {
   private static final Font2 font;
   private static int pad;
   private static int headerHeight;
   private static int listHeight;
   private static int bodyHeight;
   private static int footerHeight;
   private static int listWidth;
   private static int listX;
   private static int listY;
   private static int cellWidth;
   private static int cellGap;
   private static int columns;
   private Vector items;
   private ActionListener listener;
   private String command;
   private EmoticonGrid grid;
   private int topIndex;
   private int visibleRows;
   private int pageCount;
   private int selectedIndex;
   
   static {
      font = ThemeManager.plainStyleAlt;
   }
   
   public ItemMenu(ActionListener listener) {
      items = EmoticonGrid.getItems();
      layout(DisplayBase2.screenWidth, DisplayBase2.screenHeight);
      topIndex = 0;
      selectedIndex = 0;
      this.listener = listener;
      grid = new EmoticonGrid(selectedIndex, topIndex, columns, visibleRows, pageCount);
      ((EmoticonItem) items.elementAt(0)).setSelected(true);
   }

   private void layout(int width, int height) {
      pad = EmoticonGrid.getHalfScreenDimension();
      headerHeight = 3 + font.getHeight() + 2 + 1;
      listHeight = (height * 90/100) + headerHeight
            - ThemeManager.getTextStyle().getHeight() - pad
            - ThemeManager.getDefaultStyle().getHeight() - pad * 2;
      listWidth = width * 90/100;
      // the last element of the list is always the action item shown as footer
      footerHeight = ((ActionItem) items.lastElement()).getHeight();
      bodyHeight = listHeight - footerHeight;
      listX = (width - listWidth) >> 1;
      listY = height - (ThemeManager.getTextStyle().getHeight()
            + ThemeManager.smallStyleAlt.getHeight() + listHeight);
      cellWidth = ThemeManager.getBannerSpan();
      int fittingColumns = (listWidth - pad - pad) / (cellWidth + cellWidth / 3);
      cellGap = (listWidth - pad - pad - fittingColumns * cellWidth) / fittingColumns;
      columns = (listWidth - pad - pad) / (cellWidth + cellWidth / 3);
      visibleRows = (bodyHeight - headerHeight) / (cellWidth + cellGap);
      pageCount = this.countPages();
   }
   
   private int countPages() {
      int rows = (items.size() - 1) / columns;
      if ((items.size() - 1) % columns > 0) { ++rows; }
      return rows + 1;
   }
   
   public void resize(int width, int height) {
      this.layout(width, height);
      grid.setColumns(columns);
      grid.setRows(visibleRows);
   }

   private int firstCellX() {
      return listX + ((listWidth - ((cellWidth + cellGap) * grid.getColumns() - cellGap)) >> 1);
   }

   private void handleSelect(int keyCode, int action) {
      Object selected;
      if (AppServices.getPlatform().isBackKey(keyCode, action)) {
         ListScreen2.clearOverlay();
         grid.resetSelection();
         listener.onResultMessage(this, "");
      }
      else if (AppServices.getPlatform().isSelectKey(keyCode, action)) {
         ListScreen2.clearOverlay();
         selected = items.elementAt(grid.getSelectedIndex());
         if (selected instanceof EmoticonItem) {
            EmoticonItem emoticon = (EmoticonItem)selected;
            emoticon.onShow();
            this.handleCommand("" + '\u0005' + emoticon.getEmoticonCode());
         }
         else if (selected instanceof ActionItem) {
            ActionItem action2 = (ActionItem)selected;
            action2.onShow();
            action2.onSelect();
         }
         else {
            PhotoItem photo = (PhotoItem)selected;
            photo.onShow();
            this.handleCommand("" + '\u0005' + photo.getKey());
         }
         grid.setSelectedIndex(0);
         ((EmoticonItem) items.elementAt(grid.getSelectedIndex())).onFocus();
      }
   }

   public void paint(Painter painter) {
      painter.translate(-painter.getTranslateX(), -painter.getTranslateY());
      painter.setColor(ThemeManager.getStatusColor());
      painter.fillRect(listX, listY, listWidth, headerHeight);
      painter.setColor(ThemeManager.getTooltipColor());
      painter.fillRect(listX, listY + headerHeight, listWidth, listHeight - headerHeight);
      painter.setColor(ThemeManager.getLinkColor());
      StringUtil.drawRoundRect(painter, listX - 2, listY - 2, listWidth+3, listHeight+3, 2);
      painter.setColor(ThemeManager.getTextColorCopy());
      StringUtil.drawRoundRect(painter, listX - 1, listY - 1, listWidth+3, listHeight+3, 2);
      int[] pos = new int[]{listX + 1, listY + 1};
      painter.setColor(ThemeManager.getTextColorCopy());
      painter.drawLine(listX, listY + headerHeight, listWidth + listX, listY + headerHeight);
      pos[1] += 4;
      painter.setFont(font);
      painter.setColor(ThemeManager.getDisabledColor());
      Object selected = items.elementAt(grid.getSelectedIndex());
      if (selected instanceof EmoticonItem) { painter.drawString(EmoticonGrid.emoticonNames[grid.getSelectedIndex()], DisplayBase2.halfWidth, pos[1], 17); }
      else if (selected instanceof ActionItem) { painter.drawString(((ActionItem)selected).getText(), DisplayBase2.halfWidth, pos[1], 17); }
      else { painter.drawString(((PhotoItem)selected).getText(), DisplayBase2.halfWidth, pos[1], 17);}
      pos[0] = this.firstCellX();
      pos[1] = listY + headerHeight + cellGap;
      int column = 0;
      int count = items.size();
      int visibleEnd = grid.getRows() * grid.getColumns() + grid.getFirstIndex();
      int end = Math.min(visibleEnd, count);
      
      for(int index = grid.getFirstIndex(); index < end; ++index) {
         Object item = items.elementAt(index);
         if (index != count-1) {
            if (item instanceof EmoticonItem) {
               ((EmoticonItem)item).paint(painter, pos[0], pos[1], index == grid.getSelectedIndex());
            } else {
               ((PhotoItem)item).paint(painter, pos[0], pos[1], index == grid.getSelectedIndex());
               ((PhotoItem)item).setIndex(index);
            }
            
            pos[0] += cellWidth + cellGap;
            ++column;
            if (column >= grid.getColumns() && index < items.size()-2) {
               pos[0] = this.firstCellX();
               pos[1] += cellWidth + cellGap;
               column = 0;
            }
         }
      }

      ActionItem footer = (ActionItem)items.lastElement();
      footer.paint(painter, 0, listY + listHeight - footerHeight,
            (count-1) == grid.getSelectedIndex());
      footer.setListener(this);
      if (count > visibleEnd) { grid.drawRightIndicator(painter, listY + listHeight - pad - 1, listX + listWidth - 5, ThemeManager.baseSize); }
      if (grid.getFirstIndex() > 0) { grid.drawLeftIndicator(painter, listY + pad + 1 + headerHeight, listX + listWidth - 5, ThemeManager.baseSize); }
   }

   /**
    * Closes the grid as a cancel: the selection is reset and the listener gets an empty result.
    * The caller clears the overlay.
    */
   public void close() {
      grid.resetSelection();
      listener.onResultMessage(this, "");
   }

   public void pointerPressed(int keyCode, int action) {
      if (AppServices.getPlatform().isDirectionKey(keyCode, action)) {
         grid.handleAction(action);
      } else {
         this.handleSelect(keyCode, action);
      }
   }

   public void handleTap(int x, int y) {
      if (y < listY - 2 || y > listY + listHeight - 3 - 1 || x < listX - 2 || x > listX + listWidth - 3 - 1) {
         Object selected;
         ListScreen2.clearOverlay();
         selected = items.elementAt(grid.getSelectedIndex());
         if (selected instanceof EmoticonItem) {((EmoticonItem)selected).onShow();}
         else if (selected instanceof ActionItem) {((ActionItem)selected).onShow();}
         else {((PhotoItem)selected).onShow();}
         grid.setSelectedIndex(0);
         ((EmoticonItem) items.elementAt(grid.getSelectedIndex())).onFocus();
      }
      else {
         for (int index = grid.getFirstIndex(); index < items.size(); ++index) {
            Object item = items.elementAt(index);
            int top;
            int left;
            int bottom;
            int right;
            if (item instanceof EmoticonItem) {
               EmoticonItem emoticon = (EmoticonItem)item;
               top = emoticon.getY();
               left = emoticon.getX();
               bottom = top + emoticon.getHeight();
               right = left + emoticon.getWidth();
               if (y >= top && y <= bottom && x >= left && x <= right) {
                  this.selectItem(emoticon, x, y);
                  return;
               }
            }
            else if (item instanceof ActionItem) {
               ActionItem action = (ActionItem)item;
               top = action.getItemY();
               left = action.getItemX();
               bottom = top + action.getHeight();
               right = left + action.getWidth();
               if (y >= top && y <= bottom && x >= left && x <= right) {
                  selectItem(action, x, y);
                  return;
               }
            }
            else {
               PhotoItem photo = (PhotoItem)item;
               top = photo.getDrawY();
               left = photo.getDrawX();
               bottom = top + photo.getHeight();
               right = left + photo.getWidth();
               if (y >= top && y <= bottom && x >= left && x <= right) {
                  this.selectItem(photo, x, y);
                  return;
               }
            }
         }
      }
   }

   public void handleScroll(int x, int y, int lastX, int lastY, int startX, int startY) {
      if (y < listY || y > listHeight) return;
      grid.handleDrag(x, y, lastX, lastY, startX, startY);
      AppServices.getScreen().sendCommand(111);
   }
   
   public final void handleDrag(int startX, int startY, int endX, int endY) {
      int direction = grid.getDirection(endX - startX, endY - startY);
      if (direction == -1) {
         ListScreen2.clearOverlay();
         Object selected = items.elementAt(grid.getSelectedIndex());
         if (selected instanceof EmoticonItem) {
            EmoticonItem emoticon = (EmoticonItem)selected;
            emoticon.onShow();
            this.handleCommand("" + '\u0005' + emoticon.getEmoticonCode());
         }
         else if (selected instanceof ActionItem) {
            ActionItem action = (ActionItem)selected;
            action.onShow();
            action.onSelect();
         }
         else {
            PhotoItem photo = (PhotoItem)selected;
            photo.onShow();
            this.handleCommand("" + '\u0005' + photo.getKey());
         }
         grid.setSelectedIndex(0);
         ((EmoticonItem) items.elementAt(grid.getSelectedIndex())).onFocus();
      }
      else {
         grid.ensureVisible(startX, startY, endX, endY);
      }
   }
   
   public void selectItem(ListItem item, int x, int y) {
      Object selected = items.elementAt(grid.getSelectedIndex());
      if (selected instanceof EmoticonItem) { ((EmoticonItem)selected).onShow(); }
      else if (selected instanceof ActionItem) { ((ActionItem)selected).onShow(); }
      else { ((PhotoItem)selected).onShow(); }
      if (item instanceof EmoticonItem) {
         grid.setSelectedIndex(((EmoticonItem)item).getIndex());
         ((EmoticonItem)item).onFocus();
      }
      else if (item instanceof ActionItem) {
         grid.setSelectedIndex(items.size()-1);
         ((ActionItem)item).onFocus();
      }
      else {
         grid.setSelectedIndex(((PhotoItem)item).getIndex());
         ((PhotoItem)item).onFocus();
      }
      grid.scrollIfNearEdge();
   }

   public void handleCommand(String command) {
      if (command.equals("Add emos")) { EmoticonStore2.getInstance().enter(AppServices.getScreen().getCurrentScreen()); }
      else {
         this.command = command;
         this.onSelect();
      }
   }

   public void onSelect() {
      listener.onResultMessage(this, this.command);
   }
   
   public void activateSelected() {
      Object selected = items.elementAt(grid.getSelectedIndex());
      if (selected instanceof EmoticonItem) {
         EmoticonItem emoticon = (EmoticonItem)selected;
         emoticon.onShow();
         this.handleCommand("" + '\u0005' + emoticon.getEmoticonCode());
      }
      else if (selected instanceof ActionItem) {
         ActionItem action = (ActionItem)selected;
         action.onShow();
         action.onSelect();
      }
      else {
         PhotoItem photo = (PhotoItem)selected;
         photo.onShow();
         this.handleCommand("" + '\u0005' + photo.getKey());
      }

      grid.setSelectedIndex(0);
      ((EmoticonItem) items.elementAt(grid.getSelectedIndex())).onFocus();
   }
   
   public void scrollToEnd() {
      Object selected = items.elementAt(grid.getSelectedIndex());
      if (selected instanceof EmoticonItem) {
         ((EmoticonItem)selected).onShow();
      }
      else if (selected instanceof ActionItem) {
         ((ActionItem)selected).onShow();
      }
      else {
         ((PhotoItem)selected).onShow();
      }
      int lastIndex = items.size()-1;
      grid.setSelectedIndex(lastIndex);
      ((ActionItem) items.elementAt(lastIndex)).onFocus();
      grid.setFirstIndex((pageCount - visibleRows) * columns - columns);
   }
   
   public void onItemAction(ListItem item) {
      EmoticonStore2.getInstance().enter(AppServices.getScreen().getCurrentScreen());
   }
}
