/*
 * Wraps marked-up text into rows of markers and paints those rows. wrapCore walks the token vector
 * from MarkupParser, where Strings are text and Character markers change style, insert icons or
 * box the next word. It tracks the pixels left on the current row and the pixels used, starts a
 * new row when a token does not fit, and splits fragments wider than a whole row back into the
 * token stream. addLine then sets each row's width, height, baseline and left edge. layoutText
 * wraps a screen's text as a bubble whose lines share one TextLayout, so paint draws the shared
 * bubble from the active line and the icon beside the last line.
 */
import java.util.Vector;

public class TextLine extends TextLine2 {

    /**
     * Twelve pixels on high-resolution platforms and eight otherwise; layoutText uses it as the
     * bubble's corner argument and for its minimum width of three times this.
     */
    static final int margin = AppServices.getPlatform().isHighResolution() ? 12 : 8;

    /**
     * Set only by layoutText; when non-null, paint uses the shared bubble layout and its text
     * color instead of the palette.
     */
    private ScreenBase source;
    private TextLayout layout;
    /**
     * When set, paint fills the row's background with the highlight color before drawing text.
     */
    private boolean filled;
    /**
     * When set, text after a color marker is drawn inside a rounded box.
     */
    private boolean boxed;
    private int left;
    private int colorStyle;


    /**
     * Both wrapCore and paint measure boxed text with this font, so the width reserved for a box
     * matches the box drawn.
     */
    private static final Font2 font2;

    static {
        int medium = ThemeManager.getCurrentStyle().getSize();
        font2 = ThemeManager.selectSecondaryStyle(medium);
    }

    /**
     * Wraps the source's text to fit inside a speech bubble. It sums the line heights, pads the
     * first and last lines, and stores the bubble's size, side and colors in one TextLayout shared
     * by every line.
     */
    public static TextLine[] layoutText(ScreenBase source) {
        String text = source.getText();
        int colorStyle = source.getColorStyle();
        int type = source.getAlignment();
        int width;
        // type 1 places the bubble on the right, leaving room for the icon
        if (type == 1) {
            // Alignment 1 also leaves room for the icon. On a 240-pixel screen without it the
            // width is 224; with a 16-pixel icon it is 206.
            width = DisplayBase2.screenWidth - 2 - ThemeManager.getIconSize() - 0 - 5 - 1 - 2 - 5 - 1 - 2;
        } else {
            width = DisplayBase2.screenWidth - 5 - 1 - 2 - 5 - 1 - 2;
        }
        TextLine[] lines = wrapCore(null, null, text, ThemeManager.getCurrentStyle(), colorStyle, 0, width, false, true, true);
        TextLayout layout = new TextLayout(null);
        int maxWidth = 0;
        int height = 0;
        for (int i = 0; i < lines.length; i += 1) {
            lines[i].source = source;
            lines[i].layout = layout;
            // The height is summed before the five-pixel padding below is added, so the bubble's
            // height leaves out that padding.
            height += lines[i].itemHeight;
            if (i == 0) {
                lines[0].itemHeight += 5;
                // The baseline is recalculated after the padding so the first line's text moves
                // down within its taller row.
                lines[0].baseline = 2 + (lines[0].itemHeight - ThemeManager.getBannerHeight() >> 1);
            }
            if (i == lines.length - 1) {
                // A single line gets both paddings, ten pixels in all.
                lines[i].itemHeight += 5;
            }
            maxWidth = Math.max(maxWidth, lines[i].width);
        }
        TextLayout.setLines(layout, lines);
        // Adds six pixels of border to the widest line, with a floor of three margins; a 100-pixel
        // line gives 106 and a 10-pixel line gives 24 when margin is 8.
        TextLayout.setWidth(layout, Math.max(margin * 3, 3 + maxWidth + 2 + 1));
        TextLayout.setHeight(layout, 3 + height + 2 + 1);
        TextLayout.setShowsIcon(layout, source.isIconShown() && type == 1);
        if (type == 1) {
            // Right-aligns the bubble five pixels from the screen edge; a 106-pixel bubble on a
            // 240-pixel screen starts at x 129.
            TextLayout.setLeft(layout, DisplayBase2.screenWidth - 5 - TextLayout.getWidth(layout));
            TextLayout.setFillColor(layout, ThemeManager.getSoftKeyAltColor(colorStyle));
            TextLayout.setEdgeColor(layout, ThemeManager.getSoftKeyHighlight(colorStyle));
            TextLayout.setTextColor(layout, ThemeManager.getSoftKeyIconColor(colorStyle));
        } else {
            TextLayout.setLeft(layout, 5);
            TextLayout.setFillColor(layout, ThemeManager.getSoftKeyColor(colorStyle));
            TextLayout.setEdgeColor(layout, ThemeManager.getSoftKeyFaceColor(colorStyle));
            TextLayout.setTextColor(layout, ThemeManager.getSoftKeyTextColor(colorStyle));
        }
        for (int i = 0; i < lines.length; i += 1) {
            // Text starts three pixels inside the bubble's left edge, the same border allowance
            // used for the width.
            lines[i].left = TextLayout.getLeft(layout) + 1 + 2;
        }
        return lines;
    }

    /**
     * Creates a new line object.
     * @param maxWidth the maximum width, in pixels, of the line when
     * rendered
     * @param colorStyle a color within the current theme that indicates
     * the color to render this text with
     */
    protected TextLine(Font2 font, int maxWidth, int colorStyle, boolean filled, boolean boxed) {
        super(font);
        this.colorStyle = colorStyle;
        this.filled = filled;
        this.boxed = boxed;
    }

    /**
     * Paints this line to a graphics object.  The line must already be
     * laid out, so we focus on the rendering aspects.
     * <br>
     * @param painter the object to use when drawing
     * @param width the width of the background to fill
     * @param height the height of the background to fill
     * @param selected true means the cursor should be rendered
     */
    public void paint(Painter painter, int width, int height, boolean selected) {
        int color;
        if (source != null) {
            if (layout.isActiveLine(this)) {
                // Offsets from this line's origin up to the first line, so the one bubble lands in
                // the same place whichever line draws it; a first line at y 100 drawn from a line
                // at y 120 gives -18.
                int top = layout.getFirstLine().y - this.y + 2;
                StringUtil.drawBubble(painter,
                    TextLayout.getLeft(layout), top,
                    TextLayout.getWidth(layout),
                    TextLayout.getHeight(layout),
                    margin, TextLayout.getFillColor(layout),
                    TextLayout.getEdgeColor(layout));
            }
            if (TextLayout.isShowsIcon(layout)) {
                if (TextLayout.isLastLine(layout, this)) {
                    // The icon goes to the left of the bubble, aligned with the last line's text
                    // baseline.
                    ThemeManager.drawIcon(painter, getSourceIndex(),
                        TextLayout.getLeft(layout) - 5 - 0 - ThemeManager.getIconSize(),
                        this.getBaseline() + font.getBaselinePosition() - ThemeManager.getIconSpan(),
                        20);
                }
            }
            color = TextLayout.getTextColor(layout);
        } else {
            // Lines without a source take their color from the theme palette entry chosen by
            // colorStyle.
            color = ThemeManager.palette[colorStyle];
        }

        int cursorX = this.left;
        if (filled) {
            painter.setColor(ThemeManager.getHighlightColor());
            painter.fillRect(this.left, 0, width, height);
        }

        painter.setColor(color);
        painter.setFont(this.font);
        boolean colorNext = false;
        boolean space = false;
        // Markers are replayed in order. Each String is drawn at cursorX, and each Character
        // marker changes the color or font, or marks the next String as boxed or as an icon code.
        for (int i = 0; i < markers.size(); i += 1) {
            Object item = markers.elementAt(i);
            if (item instanceof String) {
                String text = (String) item;
                if (colorNext) {
                    // draw the text inside a box
                    colorNext = false;
                    // A boxed word takes one pixel of gap, then a box four pixels wider than the
                    // text in the secondary font; cursorX jumps to one pixel past the box.
                    cursorX += 1;
                    int boxY = getBaseline() - 1 - 1;
                    int boxWidth = 2 +
                        font2.stringWidth(text) + 1 + 1;
                    int boxHeight = 2 + font2.getHeight() + 1 + 1;
                    int boxEnd = cursorX + boxWidth + 1;
                    painter.setColor(ThemeManager.getButtonFaceColor(colorStyle));
                    StringUtil.fillRoundRect(painter, cursorX, boxY, boxWidth, boxHeight, 4);
                    painter.setColor(ThemeManager.getButtonTextColor(colorStyle));
                    StringUtil.drawRoundRect(painter, cursorX, boxY, boxWidth, boxHeight, 4);
                    cursorX += 2;
                    painter.setColor(ThemeManager.getButtonColor(colorStyle));
                    painter.setFont(font2);
                    painter.drawString(text, cursorX, getBaseline(), 20);
                    StringUtil.drawClipped(painter, text, cursorX, getBaseline(),
                        boxEnd, font2, 20);
                    cursorX = boxEnd;
                } else {
                    painter.drawString(text, cursorX, getBaseline(), 20);
                    cursorX += painter.getFont().stringWidth(text);
                    // The space flag is set by an unboxed color marker and adds one space width
                    // after the next string only.
                    if (space) {
                        space = false;
                        cursorX += painter.getFont().stringWidth(" ");
                    }
                }
                // Color and font go back to the line's defaults after every string, so a style
                // marker changes only the string that follows it, as in wrapCore.
                painter.setColor(color);
                painter.setFont(this.font);
            } else if (item instanceof Character) {
                if (item == iconMarker && colorNext == false) {
                    // The string after an icon marker is its code, made of two dot-separated
                    // integers; anything else makes parseInt or the array read throw.
                    Object last = markers.elementAt(++i);
                    if (i != 0) {
                        cursorX += 1;
                    }
                    String code = ((String) last).trim();
                    String[] part = StringUtil.split(code, '.');

                    int[] ids = new int[2];
                    ids[0] = Integer.parseInt(part[0]);
                    ids[1] = Integer.parseInt(part[1]);
                    // A first part of zero draws a theme banner chosen by the second part.
                    // Otherwise the table cache is tried, then the emoticon cache, then a new
                    // ImageItem for the code.
                    if (ids[0] == 0) {
                        ThemeManager.drawBanner(painter, ids[1],
                            cursorX,
                            baseline,
                            20);
                    } else {
                        PhotoItem table =
                            TableCache.getInstance().getEntry(part[0], part[1]);
                        if (table == null) {
                            PixelImage img =
                                EmoticonCache.getInstance().getImage(code);
                            if (img == null) {
                                new ImageItem(code).paint(painter,
                                    cursorX, baseline, false);
                            } else {
                                painter.drawImage(img, cursorX, baseline, 20);
                            }
                        } else {
                            table.paint(painter, cursorX, baseline, false);
                        }
                    }
                    // Every icon advances the cursor by the banner span plus one pixel, whatever
                    // image was drawn.
                    cursorX += ThemeManager.getBannerSpan() + 1;
                } else if (item == boldMarker) {
                    painter.setColor(ThemeManager.getMenuAltColor());
                } else if (item == starMarker) {
                    painter.setFont(ThemeManager.selectSecondaryStyle(
                        font.getSize()));
                } else if (item == slashMarker) {
                    painter.setFont(ThemeManager.selectTertiaryStyle(font.getSize()));
                } else if (item == underscoreMarker) {
                    painter.setFont(ThemeManager.selectQuaternaryStyle(font.getSize()));
                } else if (item == colorMarker) {
                    if (boxed) {
                        colorNext = true;
                    } else {
                        space = true;
                    }
                }
            }
        }
    }

    /**
     * Returns -1 for lines with no source; otherwise it returns the source's icon index.
     */
    private int getSourceIndex() {
        if (source == null) {
            return -1;
        } else {
            return getSource().getIconIndex();
        }
    }

    public ScreenBase getSource() {
        return source;
    }

// ------------------------------ TEXT LAYOUT FACTORY METHODS

    /**
     * Factory method to create a new array of <code>TextLine</code>
     * objects representing the specified text wrapped so that no
     * line exceeds the specified maximum physical width.
     *
     * @param s the text to wrap
     * @param font the font style which will be used
     * @param margin the left position of each line
     * @param maxWidth the maximum physical width, in pixels, of any
     * line in the resulting array
     * @return the array of lines representing the layout of the text
     */
    public static TextLine[] wrapText(String s, Font2 font, int margin,
                                      int maxWidth) {
        // Boxed and color markup are on, no fill is used, and colorStyle 0 is passed.
        return wrapCore(null, null, s, font, 0, margin, maxWidth, false, true, true);

    }

    public static TextLine[] wrapTextWidth(String s, Font2 font, int margin,
                                           boolean boxed, boolean colors) {
        // Wraps to the full screen width, with the caller choosing whether color markers draw
        // boxes and whether colors are parsed.
        return wrapCore(null, null, s, font, 0, margin, DisplayBase2.screenWidth,
            false, boxed, colors);
    }

    public static TextLine firstLine(String text, Font2 font) {
        // wrapCore never returns an empty array, so index 0 always exists.
        return wrapTextWidth(text, font, 0, false, false)[0];
    }

    public static TextLine[] wrapTitled(String title, String leader, String body, int colorStyle, int titleIndex) {
        int margin = 0;
        // The width leaves room for the list's scroll bar.
        int width = DisplayBase2.screenWidth - ListScreen2.scrollBarWidth;
        switch (titleIndex) {
            case 1:
            case 3:
                margin = 2;
                break;
            case 2:
                // Shift binds looser than subtraction, so this centres the body's width on the
                // screen; a 100-pixel body on 240 pixels gives 70, and a body wider than the
                // screen gives a negative margin.
                margin = DisplayBase2.screenWidth - ThemeManager.getCurrentStyle().stringWidth(body) >> 1;
                break;
            default:
                break;
        }
        // Only titleIndex 4 asks for the filled background.
        return wrapCore(title, leader, body, ThemeManager.getCurrentStyle(), colorStyle, margin, width, titleIndex == 4, true, true);
    }

    /**
     * @param {String} title
     * @param {String} leader
     * @param {String} body
     * @param {Font2} font
     * @param {int} colorStyle
     * @param {int} margin
     * @param {int} width
     * @param {boolean} graphFix   -- fill the line background when painted
     * @param {boolean} boxed      -- draw text after a color marker in a box
     * @param {boolean} colors
     */
    protected static TextLine[] wrapCore(String title, String leader,
                                         String body, Font2 font, int colorStyle, int margin, int width,
                                         boolean graphFix, boolean boxed, boolean colors) {
        // fast path: empty body gets a single empty line
        if (StringUtil.isEmpty(body)) {
            // Empty text still yields one zero-width line, so callers can always read index 0.
            TextLine one = new TextLine(font, width, colorStyle, graphFix, boxed);
            one.width = 0;
            return new TextLine[]{one};
        }

        MarkupParser markup = new MarkupParser(title, leader, body, colors);
        int spaceWidth = font.stringWidth(" ");
        TextLine curLine = new TextLine(font, width, colorStyle, graphFix, boxed);
        Vector lineCol = new Vector();
        Vector markupV = markup.toVector();

        Font2 activeFont = font;
        // left is the pixels still free on the current row, and lastSafeFind is the pixels used,
        // which addLine stores as the row's width.
        int left = width;
        int lastSafeFind = 0;
        // Set by a color marker when boxed, so the next fragment is measured and placed as a box.
        boolean realign = false;
        for (int i = 0; i < markupV.size(); i += 1) {
            Object marker = markupV.elementAt(i);

            if (marker instanceof String) {
                String fragment = (String) marker;
                if (realign) {
                    realign = false;
                    // A box takes three pixels before the text and three after, in font2; it moves
                    // to a fresh row as a whole when it does not fit, together with its marker.
                    int boxWidth = 3 +
                        font2.stringWidth(fragment) + 1 + 1 + 1;
                    if (boxWidth > left) {
                        addLine(lineCol, curLine, margin, lastSafeFind, spaceWidth);
                        curLine = new TextLine(font, width, colorStyle, graphFix, boxed);
                        curLine.addItem(colorMarker);
                        curLine.addItem(fragment);
                        left = width - boxWidth;
                        lastSafeFind = boxWidth;
                    } else {
                        curLine.addItem(colorMarker);
                        curLine.addItem(fragment);
                        left -= boxWidth;
                        lastSafeFind += boxWidth;
                    }
                    // Style markers apply to a single fragment, so the measuring font goes back to
                    // the base font after each one.
                    activeFont = font;
                } else {
                    int found = activeFont.stringWidth(fragment);
                    if (found > left) {
                        if (fragment.endsWith(" ")) {
                            // A fragment that overflows only by its trailing space is kept on the
                            // row without it; with 50 pixels left, "word " at 54 and a 4-pixel
                            // space fits as 50.
                            int searchLength = found - spaceWidth;
                            if (searchLength <= left) {
                                // Remove the trailing space
                                fragment = fragment.substring(0, fragment.length() - 1);
                                found = searchLength;
                            }
                        }

                        // A fragment wider than a whole row is cut into row-sized pieces, which
                        // replace it in the token stream.
                        if (found > width) {
                            Object styleMarker = null;
                            if (!curLine.markers.isEmpty() && activeFont.getStyle() != 0) {
                                // The last marker is taken to be the style marker that set
                                // activeFont, so later pieces can repeat it.
                                styleMarker = curLine.markers.lastElement();
                            }
                            markupV.removeElement(marker);
                            String[] splits = StringUtil.wrapLines(fragment, activeFont, margin, margin, left);
                            if (fragment.endsWith(" ")) {
                                splits[splits.length - 1] += ' ';
                            }
                            // Inserting in reverse at the same index keeps the pieces in order and
                            // gives "piece0, marker, piece1, marker, piece2"; the first piece
                            // already follows the marker on the row.
                            for (int j = splits.length - 1; j >= 0; j -= 1) {
                                markupV.insertElementAt(splits[j], i);
                                // Only re-insert the marker for subsequent fragments
                                if (styleMarker != null && j != 0) {
                                    markupV.insertElementAt(styleMarker, i);
                                }
                            }
                            // Steps back so the loop next reads the first inserted piece at this
                            // index.
                            i -= 1;
                            continue;
                        }

                    }
                    if (found > left) {
                        // Moves the style marker that ends the row onto the new row, so the
                        // overflowing fragment keeps its style.
                        if (curLine.markers.isEmpty() == false && activeFont.getStyle() != 0) {
                            // font is styled: carry the style marker over to the next line
                            Object styleMarker = curLine.markers.lastElement();
                            curLine.markers.removeElementAt(curLine.markers.size() - 1);
                            addLine(lineCol, curLine, margin, lastSafeFind, spaceWidth);
                            curLine = new TextLine(font, width, colorStyle, graphFix, boxed);
                            curLine.addItem(styleMarker);
                        } else {
                            addLine(lineCol, curLine, margin, lastSafeFind, spaceWidth);
                            curLine = new TextLine(font, width, colorStyle, graphFix, boxed);
                        }
                        curLine.addItem(fragment);
                        // The new row starts with only this fragment's width used.
                        left = width - found;
                        lastSafeFind = found;
                    } else {
                        boolean append = false;
                        if (curLine.markers.isEmpty() == false) {
                            Object last = curLine.markers.lastElement();
                            if (last instanceof String) {
                                if (curLine.markers.size() > 1) {
                                    // A string that directly follows a marker stays separate,
                                    // because paint applies a marker to exactly the next string;
                                    // plain text otherwise joins the previous string.
                                    if (!(curLine.markers.elementAt(curLine.markers.size() - 2) instanceof Character)) {
                                        append = true;
                                    }
                                } else {
                                    append = true;
                                }
                                if (append) {
                                    curLine.markers.removeElementAt(curLine.markers.size() - 1);
                                    curLine.markers.addElement((String) last + fragment);
                                }
                            }
                        }
                        if (!append) {
                            curLine.addItem(fragment);
                        }
                        left -= found;
                        lastSafeFind += found;
                    }
                    activeFont = font;
                }
            } else if (marker == iconMarker) {
                // Reserves the banner span plus one pixel on each side; with a 16-pixel span that
                // is 18 pixels.
                int found = 1 + ThemeManager.getBannerSpan() + 1;
                if (found > left) {
                    addLine(lineCol, curLine, margin, lastSafeFind, spaceWidth);
                    curLine = new TextLine(font, width, colorStyle, graphFix, boxed);
                    left = width - found;
                    lastSafeFind = found;
                } else {
                    left -= found;
                    lastSafeFind += found;
                }
                curLine.addItem(iconMarker);
                // The code string after the marker is copied without being measured and is skipped
                // by the pre-increment.
                curLine.addItem((String) markupV.elementAt(++i));

            } else if (marker == boldMarker) {
                activeFont = font.getBoldFont();
                curLine.addItem(marker);

            } else if (marker == colorMarker) {
                if (boxed) {
                    // An unboxed color marker is dropped from the line entirely.
                    realign = true;
                }

            } else if (marker == starMarker) {
                // Star text is measured with the bold font, the same as bold text.
                activeFont = font.getBoldFont();
                curLine.addItem(marker);

            } else if (marker == slashMarker) {
                activeFont = font.getItalicFont();
                curLine.addItem(marker);

            } else if (marker == underscoreMarker) {
                activeFont = font.getUnderlinedFont();
                curLine.addItem(marker);

            } // end if-else{}

        }

        // Adds the final partly filled row.
        if (curLine != null && curLine.markers.isEmpty() == false) {
            addLine(lineCol, curLine, margin, lastSafeFind, spaceWidth);
        }

        // Text whose tokens produce no markers still returns one empty line, one font height tall.
        if (lineCol.isEmpty()) {
            TextLine line = new TextLine(font, width, colorStyle, graphFix, boxed);
            line.itemHeight = font.getHeight();
            line.markers.trimToSize();
            lineCol.addElement(line);
        }

        TextLine[] result = new TextLine[lineCol.size()];
        lineCol.copyInto(result);
        return result;

    } // wrapCore()

    /**
     * Completes a row: it drops any trailing space, sets the row height to the tallest marker, and
     * sets the baseline and left edge. A row with no markers is ignored.
     */
    protected static void addLine(Vector lines, TextLine line,
                                  int margin, int width, int spaceWidth) {
        if (line.markers.isEmpty()) {
            return;
        }

        Object last = line.markers.lastElement();
        if (last instanceof String) {
            String body = (String) last;
            if (body.endsWith(" ")) {
                body = body.substring(0, body.length() - 1);
                // Removes one trailing space and its width, so right edges are not padded.
                width -= spaceWidth;
                line.markers.removeElementAt(line.markers.size() - 1);
                line.markers.addElement(body);

            }

        }
        int height = 0;
        Font2 outFont = line.font;
        int size = line.font.getSize();
        for (int i = 0; i < line.markers.size(); i += 1) {
            Object item = line.markers.elementAt(i);
            if (item == iconMarker) {
                height = Math.max(height, ThemeManager.getBannerHeight());
            } else if (item instanceof String) {
                // Plain strings are measured with the line's base font; styled heights come from
                // their markers instead.
                height = Math.max(height, outFont.getHeight());
            } else if (item == boldMarker || item == starMarker) {
                height = Math.max(height,
                    ThemeManager.selectSecondaryStyle(size).getHeight());
            } else if (item == colorMarker) {
                // Boxed text needs its secondary-font height plus six pixels for the box border.
                height = Math.max(height, 3 + ThemeManager.selectSecondaryStyle(size).getHeight() +
                    1 + 1 + 1);
            } else if (item == underscoreMarker) {
                height = Math.max(height, ThemeManager.selectQuaternaryStyle(size).getHeight());
            } else if (item == slashMarker) {
                height = Math.max(height, ThemeManager.selectTertiaryStyle(size).getHeight());
            }

        }
        line.setWidth(width);
        line.itemHeight = height;
        // Subtraction binds tighter than the shift, so a 20-pixel row with a 16-pixel banner gets
        // baseline 2, which places the banner in the middle of the row.
        line.baseline = height - ThemeManager.getBannerHeight() >> 1;
        line.left = margin;
        // The marker vector is final once the row is complete, so it is trimmed to its size.
        line.markers.trimToSize();
        lines.addElement(line);
    }

}
