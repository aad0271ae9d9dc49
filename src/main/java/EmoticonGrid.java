import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EmoticonGrid {
    private static Vector items;
    public static final String[] lookupKeys = new String[]{"0.0.", "0.1.", "0.20.", "0.3.", "0.23.", "0.26.", "0.12.", "0.2.", "0.9.", "0.4.", "0.10.", "0.7.", "0.32.", "0.17.", "0.30.", "0.6.", "0.33.", "0.22.", "0.5.", "0.11.", "0.8.", "0.15.", "0.16.", "0.24.", "0.13.", "0.19.", "0.34.", "0.21.", "0.31.", "0.25.", "0.18.", "0.14.", "0.27.", "0.29.", "0.28.", "0.36.", "0.39.", "0.40.", "0.41.", "0.37.", "0.38.", "0.35.", "0.42."};
    public static final String[] emoticonNames = new String[]{"Happy", "Wink", "Tongue", "Big Grin", "Laughing", "Can't Look", "Cute", "Sad", "Tear", "Angry", "Crying", "Confused", "Kiss", "In Love", "Rose", "Embarrassed", "Heart", "Pretty", "Angel", "Party", "Cool", "Naughty", "Disappointed", "Bored", "Sick", "Surprised", "Broken Heart", "Eh", "Wilted Rose", "Not Saying", "Sleepy", "Nerdy", "Dizzy", "Coffee", "Unimpressed", "Gift", "Thumbs Up", "Thumbs Down", "Money", "Exclaim", "Idea", "Phone", "Star"};
    public static final String[] emoticonTexts = new String[]{":-)", ";-)", ":-P", ":-D", "=))", "X_X", "^_^", ":-(", ";-(", ":-e", ":'(", ":-S", "(X)", ":-}", "(F)", ":-$", "(H)", ";-}", "(A)", "<o)", "8-)", "}:>", ":-|", "|-O", ":o(", ":-O", "(B)", ":-/", "(W)", ":-#", ":-Z", "8-|", "%-S", "(C)", "|-|", "(G)", "(Y)", "(N)", "($)", "(!)", "(i)", "(M)", "(*)"};
    public static final Hashtable keyToText = new Hashtable(lookupKeys.length);
    public static final Hashtable textToKey;
    private int firstIndex;
    private int selectedIndex;
    private int columns;
    private int rows;
    private int totalRows;

    static {
        for (int i = 0; i < lookupKeys.length; i++) {
            keyToText.put(lookupKeys[i], emoticonTexts[i]);
        }
        textToKey = new Hashtable(emoticonTexts.length);
        for (int i2 = 0; i2 < lookupKeys.length; i2++) {
            textToKey.put(emoticonTexts[i2], new StringBuffer().append('\u0005').append(lookupKeys[i2]).toString());
        }
    }

    public static final Vector getItems() {
        if (items == null) {
            items = new Vector();
            for (int i = 0; i < lookupKeys.length; i++) {
                String lk = lookupKeys[i];
                items.addElement(new EmoticonItem(ThemeManager.lookupColorIndex(lk), emoticonTexts[i], lk, i));
            }
            Hashtable[] tables = TableCache.getInstance().getAllTables();
            if (tables != null) {
                for (Hashtable table : tables) {
                    Enumeration entries = table.elements();
                    while (entries.hasMoreElements()) {
                        PhotoItem ph = (PhotoItem) entries.nextElement();
                        items.addElement(new PhotoItem(ph.getAlbumId(), ph.getPhotoId(), ph.getData(), ph.getText()));
                    }
                }
            }
            items.addElement(new ActionItem("Add emos"));
        }
        return items;
    }

    public static final void resetItems() {
        items = null;
    }

    public EmoticonGrid(int firstIndex, int selectedIndex, int columns, int rows, int totalRows) {
        this.firstIndex = firstIndex;
        this.selectedIndex = selectedIndex;
        this.columns = columns;
        this.rows = rows;
        this.totalRows = totalRows;
    }

    public static int getHalfScreenDimension() {
        int dim = 0;
        if (DisplayBase2.screenHeight > DisplayBase2.screenWidth) {
            return StringUtil.percentOf(DisplayBase2.screenHeight, 2);
        }
        return StringUtil.percentOf(DisplayBase2.screenWidth, 2);
    }

    private void scrollDown() {
        if (items.size() - 1 - this.firstIndex > this.rows * this.columns) {
            this.firstIndex += this.columns;
        }
    }

    private void scrollUp() {
        if (this.selectedIndex - this.columns >= 0) {
            this.firstIndex -= this.columns;
        }
    }

    public void handleAction(int gameAction) {
        switch (gameAction) {
            case 1:
                moveUp();
                return;
            case 2:
                moveLeft();
                return;
            case 5:
                moveRight();
                return;
            case 6:
                moveDown();
                return;
            default:
                return;
        }
    }

    private void moveLeft() {
        Object current = items.elementAt(this.selectedIndex);
        if (current instanceof EmoticonItem) {
            ((EmoticonItem) current).onShow();
        } else if (current instanceof ActionItem) {
            ((ActionItem) current).onShow();
        } else {
            ((PhotoItem) current).onShow();
        }
        if (this.selectedIndex >= 0) {
            if (this.selectedIndex <= (this.selectedIndex / this.columns) * this.columns) {
                if ((this.selectedIndex + this.columns) - 1 > items.size() - 2) {
                    this.selectedIndex = items.size() - 2;
                } else {
                    this.selectedIndex += this.columns - 1;
                }
            } else if (!canMoveLeft()) {
                this.selectedIndex--;
            }
        }
        if (this.selectedIndex == (this.firstIndex + this.columns) - 1) {
            scrollUp();
        }
        current = items.elementAt(this.selectedIndex);
        if (current instanceof EmoticonItem) {
            ((EmoticonItem) current).onFocus();
        } else if (current instanceof ActionItem) {
            ((ActionItem) current).onFocus();
        } else {
            ((PhotoItem) current).onFocus();
        }
    }

    private void moveRight() {
        Object current = items.elementAt(this.selectedIndex);
        if (current instanceof EmoticonItem) {
            ((EmoticonItem) current).onShow();
        } else if (current instanceof ActionItem) {
            ((ActionItem) current).onShow();
        } else {
            ((PhotoItem) current).onShow();
        }
        if (this.selectedIndex <= items.size() - 1) {
            if (this.selectedIndex == items.size() - 2) {
                this.selectedIndex = (this.selectedIndex / this.columns) * this.columns;
            } else if (!canMoveRight()) {
                this.selectedIndex++;
            }
        }
        if (this.selectedIndex == ((this.rows * this.columns) - this.columns) + this.firstIndex) {
            scrollDown();
        }
        current = items.elementAt(this.selectedIndex);
        if (current instanceof EmoticonItem) {
            ((EmoticonItem) current).onFocus();
        } else if (current instanceof ActionItem) {
            ((ActionItem) current).onFocus();
        } else {
            ((PhotoItem) current).onFocus();
        }
    }

    private boolean canMoveRight() {
        int xi = (this.selectedIndex / this.columns) * this.columns;
        if (this.selectedIndex - xi + 1 < this.columns && this.selectedIndex + 1 <= items.size() - 1) {
            return false;
        }
        this.selectedIndex = xi;
        return true;
    }

    private boolean canMoveLeft() {
        if (this.selectedIndex <= (this.selectedIndex / this.columns) * this.columns) {
            if ((this.selectedIndex + this.columns) - 1 > items.size() - 1) {
                this.selectedIndex = items.size() - 1;
            } else {
                this.selectedIndex += this.columns - 1;
            }
            return true;
        }
        return false;
    }

    private void moveUp() {
        Object current = items.elementAt(this.selectedIndex);
        if (current instanceof EmoticonItem) {
            ((EmoticonItem) current).onShow();
            if (this.firstIndex == 0 && this.selectedIndex < this.columns) {
                this.selectedIndex = items.size() - 1;
                ((ActionItem) items.lastElement()).onFocus();
                setFirstIndex(((this.totalRows - this.rows) * this.columns) - this.columns);
                return;
            }
        } else if (current instanceof ActionItem) {
            ((ActionItem) current).onShow();
        } else {
            ((PhotoItem) current).onShow();
        }
        if (this.selectedIndex == items.size() - 1) {
            this.selectedIndex--;
        } else if (this.selectedIndex - this.columns >= 0) {
            this.selectedIndex -= this.columns;
        }
        current = items.elementAt(this.selectedIndex);
        if (current instanceof EmoticonItem) {
            ((EmoticonItem) current).onFocus();
        } else if (current instanceof ActionItem) {
            ((ActionItem) current).onFocus();
        } else {
            ((PhotoItem) current).onFocus();
        }
        if (this.selectedIndex >= this.firstIndex && this.selectedIndex <= (this.firstIndex + this.columns) - 1) {
            scrollUp();
        }
    }

    private void moveDown() {
        Object current = items.elementAt(this.selectedIndex);
        if (current instanceof EmoticonItem) {
            ((EmoticonItem) current).onShow();
        } else if (current instanceof PhotoItem) {
            ((PhotoItem) current).onShow();
        } else {
            ((ActionItem) current).onShow();
            this.selectedIndex = 0;
            current = items.elementAt(this.selectedIndex);
            if (current instanceof EmoticonItem) {
                ((EmoticonItem) current).onFocus();
            }
            this.firstIndex = 0;
            return;
        }
        if (this.selectedIndex + this.columns < items.size() - 1) {
            this.selectedIndex += this.columns;
            current = items.elementAt(this.selectedIndex);
            if (current instanceof EmoticonItem) {
                ((EmoticonItem) current).onFocus();
            } else {
                ((PhotoItem) current).onFocus();
            }
            if (this.selectedIndex >= (((this.rows * this.columns) + this.firstIndex) - this.columns) && this.selectedIndex <= (this.rows * this.columns) + this.firstIndex - 1) {
                scrollDown();
                return;
            }
            return;
        }
        this.selectedIndex = items.size() - 1;
        ((ActionItem) items.elementAt(this.selectedIndex)).onFocus();
    }

    public void handleDrag(int oldX, int oldY, int x, int y, int itemHeight, int screenWidth) {
        byte dir = getDirection(itemHeight - oldX, screenWidth - oldY);
        int dy = screenWidth - y;
        if (dy < 0) {
            dy *= -1;
        }
        int nrOfScrolls = 0;
        if (dy > 1) {
            nrOfScrolls = 0 + 1;
        }
        int i;
        switch (dir) {
            case (byte) 2:
                for (i = 0; i < nrOfScrolls; i++) {
                    this.firstIndex -= this.columns;
                    if (this.firstIndex < 0) {
                        this.firstIndex = 0;
                    }
                }
                return;
            case (byte) 3:
                for (i = 0; i < nrOfScrolls; i++) {
                    if (items.size() - 1 - this.firstIndex > this.rows * this.columns) {
                        this.firstIndex += this.columns;
                    }
                }
                return;
            default:
                return;
        }
    }

    public final void ensureVisible(int firstIndex, int selectedIndex, int columns, int rows) {
        if (this.selectedIndex < this.firstIndex || this.selectedIndex > this.firstIndex + (this.rows * this.columns)) {
            Object prevItem = items.elementAt(this.selectedIndex);
            if (prevItem instanceof EmoticonItem) {
                ((EmoticonItem) prevItem).onShow();
            } else if (prevItem instanceof ActionItem) {
                ((ActionItem) prevItem).onShow();
            } else {
                ((PhotoItem) prevItem).onShow();
            }
            prevItem = items.elementAt(this.firstIndex);
            if (prevItem instanceof EmoticonItem) {
                ((EmoticonItem) prevItem).onFocus();
            } else if (prevItem instanceof ActionItem) {
                ((ActionItem) prevItem).onFocus();
            } else {
                ((PhotoItem) prevItem).onFocus();
            }
            this.selectedIndex = this.firstIndex;
        }
    }

    public byte getDirection(int x, int y) {
        if (Math.abs(x) < 15 && Math.abs(y) < 15) {
            return -1;
        }
        if (Math.abs(x) > Math.abs(y)) {
            if (x < 0) {
                return (byte) 0;
            }
            if (x > 0) {
                return (byte) 1;
            }
        } else {
            if (y < 0) {
                return (byte) 3;
            }
            if (y > 0) {
                return (byte) 2;
            }
        }
        return -1;
    }

    public void drawLeftIndicator(Painter graphics, int centerY, int x, int y) {
        StringUtil.drawLeftIndicator(graphics, x - y, centerY, y);
    }

    public void drawRightIndicator(Painter graphics, int centerY, int x, int y) {
        StringUtil.drawRightIndicator(graphics, x - y, centerY, y);
    }

    public void resetSelection() {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof EmoticonItem) {
                ((EmoticonItem) item).onShow();
            } else if (item instanceof ActionItem) {
                ((ActionItem) item).onShow();
            } else {
                ((PhotoItem) item).onShow();
            }
        }
        ((EmoticonItem) items.elementAt(0)).onFocus();
    }

    public void scrollIfNearEdge() {
        if (this.selectedIndex >= this.firstIndex && this.selectedIndex < this.firstIndex + this.columns) {
            scrollUp();
        } else if (this.selectedIndex >= (this.firstIndex + (this.rows * this.columns)) - this.columns && this.selectedIndex < this.firstIndex + (this.rows * this.columns)) {
            scrollDown();
        }
    }

    public int getFirstIndex() {
        return this.firstIndex;
    }

    public void setFirstIndex(int firstIndex) {
        if (firstIndex < 0) {
            this.firstIndex = 0;
        } else {
            this.firstIndex = firstIndex;
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getColumns() {
        return this.columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return this.rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }
}
