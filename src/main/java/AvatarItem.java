/**
 * A list row showing a contact-style entry: avatar image or placeholder frame, a type-dependent
 * icon, a title and wrapped subtitle lines. setText wraps the subtitle, computeHeight sizes the
 * row from fonts, icon span and avatar size, and paint draws from those cached values. type picks
 * the icon sources; type 2 also casts the data to FastlaneEntry for title and background colours.
 * On touch devices the background is cached in an off-screen image.
 */
public class AvatarItem extends ListItem {

    private int textX;
    private int iconY;
    private int contentHeight;
    private String title;
    private String text;
    private String[] textLines;
    private Font2 textFont = ThemeManager.smallStyle;
    private PixelImage buffer;
    private MediaInfo data;
    /**
     * 0 and 1 choose which index of the data supplies the leading icon; 2 treats the data as a
     * FastlaneEntry.
     */
    private byte type;

    public AvatarItem(final MediaInfo mediaInfo, final byte type) {
        this.data = mediaInfo;
        this.title = mediaInfo.getTitle2();
        this.type = type;
        setText(mediaInfo.getSubtitle(), 0);
    }

    /**
     * A null text becomes empty, and an unchanged text returns early without rewrapping or
     * relayout.
     */
    public void setText(String s, int style) {
        if (s == null) {
            s = "";
        }
        if (text != null && text.equals(s)) {
            return;
        }
        text = s;
        // The font is rebuilt in the requested style while keeping the previous font's size.
        textFont = AppServices.getFont(0, style, textFont.getSize());
        // The wrap indent equals the x where paint starts the subtitle when pictures are shown: 3
        // margin, avatar width and a 4-pixel gap.
        int i = (3 + ThemeManager.avatarSize + 4);
        textLines = StringUtil.wrapLines(text, textFont, i, i, DisplayBase2.screenWidth);
        // Relayout is requested only once the item is attached, so setText can run from the
        // constructor.
        if (isAttached()) {
            relayout();
        }
    }

    /**
     * Example: title font 14, icon span 16 and two 10-pixel lines give contentHeight 16 + 22 = 38,
     * raised to an avatar size of 40, so itemHeight is 44 and textX is 10.
     */
    public int computeHeight() {
        itemHeight = 0;
        Font2 f = ThemeManager.pickStyle(true);           
        int maxFontHeight = Math.max(f.getHeight(), ThemeManager.getIconSpan());
        contentHeight = maxFontHeight;
        contentHeight += (textLines.length * textFont.getHeight()) + (textLines.length * 1);        
                        
        contentHeight = Math.max(contentHeight, ThemeManager.avatarSize);

        itemHeight = (2 + contentHeight + 1 + 1);

        textX = 2 + (maxFontHeight >> 1);

        // Centres the avatar against title plus one subtitle line. With 14 + 1 + 10 = 25 against a
        // 40-pixel avatar, the clamped difference is 0 and iconY is 2.
        iconY = 2 + (StringUtil.clampZero(Math.max(f.getHeight() + 1 + textFont.getHeight(), ThemeManager.avatarSize) - ThemeManager.avatarSize) >> 1);
        return itemHeight;
    }

    public void repaint() {
        if (parent != null) {
            parent.requestBottomRedraw();
        }
    }

    @Override
    public void paint(Painter painter, int width, int height, boolean isFocused) {                                
        if (AppServices.getPlatform().isTouchEnabled()) {
            // The cached background is rebuilt when its size differs from the paint size, and is
            // then drawn instead of repainting the background.
            if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {                
                buffer = AppServices.createBlankImage(width, itemHeight);
                paintBackground(buffer.getPainter());
            }
            painter.drawImage(buffer, 0, 0, 0);
        } else {
            paintBackground(painter);
        }
        


        int x = 3;
        int textY = 2;
        int textMargin = x;       
        int sw = getIconSize();
        
        // With pictures turned off, no image is drawn and the text starts right after the 3-pixel
        // margin.
        PixelImage image = DeviceInfo.isShowPics() ? data.getImage() : null;
        if (image != null) {
            painter.drawImage(image, x, iconY, 20);
            int statusIcon = data.getX();
            if (statusIcon != -1) {
                // The status icon is placed inside the bottom-right corner of the avatar, one
                // pixel in from each edge.
                ThemeManager.drawIcon(painter, statusIcon, x + image.getWidth() - sw - 1, iconY + image.getHeight() - sw - 1, 20);
            }
        }

        if (DeviceInfo.isShowPics()) {
            // A frame the size of the avatar stands in for a missing image, so the text still
            // starts at the same x.
            if (image == null) {
                painter.setColor(ThemeManager.getTextColor());
                painter.drawRect(x, iconY, ThemeManager.avatarSize - 1, ThemeManager.avatarSize - 1);
            }
            x += ThemeManager.avatarSize;            
        }

        // textMargin is fixed here for the subtitle lines, before the icon and title move x
        // further right.
        textMargin = x = (x + 4);
                
        int iconIndex = -1;
        if (type ==0){
        	iconIndex = data.getIndex();
        }else if (type == 1){
        	iconIndex = data.getY();
        }

        if (iconIndex != -1) {
            // textX is passed as the y coordinate for the icon, which lines it up with the title
            // row.
            ThemeManager.drawIcon(painter, iconIndex, x, textX, 6);
            x += sw + 4;
        }

        Font2 f = ThemeManager.pickStyle(true);
        if (title != null) {
            painter.setFont(f);            

            if (type == 2) {
                // For type 2 the title colour comes from the entry's getCount value.
                painter.setColor(((FastlaneEntry) data).getCount());
            } else {
                painter.setColor(ThemeManager.getToolbarTextColor());
            }
            x = StringUtil.drawClipped(painter, title, x, textY, width, f, 20);
            x += 4;
        }
        // Type 0 rows get a second icon after the title, derived from the data's Y value.
        if (type == 0) {
                int drawnIcon = StringUtil.iconIdOf(data.getY());
                if (drawnIcon != -1) {
                    ThemeManager.drawIcon(painter, drawnIcon, x, textX, 6);
                }
        }

        // Subtitle lines start one pixel below the title line.
        textY = 1 + textY + f.getHeight();

        painter.setFont(textFont);
        painter.setColor(ThemeManager.getToolbarIconColor());
        StringUtil.drawLines(painter, textLines, textMargin, textY, 1, 20);
    }

    private void paintBackground(Painter painter) {
        // Both branches fill from y 1 and draw one-pixel lines at the top and bottom; only type 2
        // takes its fill colour from the entry's level.
        if (type == 2) {
            FastlaneEntry item = (FastlaneEntry) getFastlaneEntry();
            painter.setColor(item.getLevel());
            painter.fillRect(0, 1, width, itemHeight);
            painter.setColor(ThemeManager.getTextColor());
            painter.drawLine(0, 0, width, 0);
            painter.drawLine(0, itemHeight - 1, width, itemHeight - 1);
        } else {
            painter.setColor(ThemeManager.getToolbarColor());
            painter.fillRect(0, 1, width, itemHeight);
            painter.setColor(ThemeManager.getTextColor());
            painter.drawLine(0, 0, width, 0);
            painter.drawLine(0, itemHeight - 1, width, itemHeight - 1);
        }
    }

    public void update() {
        title = data.getTitle2();
        setText(data.getSubtitle(), 0);
        relayout();
    }

    public MediaInfo getData() {
        return data;
    }

    private FastlaneEntry getFastlaneEntry() {
        return (FastlaneEntry) data;
    }

    public void setData(MediaInfo data) {
        this.data = data;
    }
}
