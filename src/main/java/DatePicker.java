/*
 * Edits a date as three boxes on one row: day and year are typed digits held in buffers, and the
 * month is picked from a menu of abbreviated names. Input comes from key presses, from taps routed
 * through onResize, or from a reusable numeric TextBox whose Done or Back command copies its text
 * back in onCommand. Any edit sets status to -1, and run then enqueues a field event. edit checks
 * year, month and day in that order and either records an error through setValue or hands the item
 * to the DateListener. status decides both what paint draws beside the year and what isValid
 * reports.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class DatePicker extends LabelItem implements CommandTarget, TextInputHandler, DialogListener, CommandListener, DateItem, Tickable {
	private static final Font2 font = ThemeManager.getPlainStyleAlt();
	private static final String[] monthNames = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	/**
	 * The months listed here are the ones isValidDate lets reach day 31; any other month from 1 to
	 * 12, except 2, stops at 30.
	 */
	private static final int[] thirtyDayMonths = new int[] {1, 3, 5, 7, 8, 10, 12};
	private TextBox textBox;

	/**
	 * Each width fits the widest glyphs for the field's character count plus fixed insets. paint
	 * places the boxes left to right with a 2-pixel gap, and onResize uses the same sums to map a
	 * tap's x to a field.
	 */
	private static final int dayWidth = 4 + font.stringWidth("WW") + 2 + 2;
	private static final int monthWidth = 4 + font.stringWidth("WWW") + 2 + 2;
	private static final int yearWidth = 4 + font.stringWidth("WWWW") + 2 + 2;
	/**
	 * A value of -1 marks the height as stale; getDisplayHeight recomputes it on demand, and
	 * resetHeight sets it back to -1.
	 */
	private int cachedHeight = -1;
	/**
	 * Vertical padding inside each field box; it stays zero until computeHeight sets it to 8.
	 */
	private int padding;
	private StringBuffer dayBuffer;
	/**
	 * Zero-based index into monthNames; monthIndexOf can store -1 here.
	 */
	private byte monthIndex;
	private StringBuffer yearBuffer;
	/**
	 * 0 is the day, 1 the month and 2 the year; LEFT and RIGHT clamp it to that range.
	 */
	private byte focusedField;
	/**
	 * While set, the next digit or delete replaces the whole buffer instead of editing it; onFocus
	 * and clearValue set both flags.
	 */
	private boolean resetDay;
	private boolean resetYear;
	private String title;
	private String name;
	/**
	 * -3 is untouched, -2 is being validated by edit, -1 is edited and waiting for run to enqueue
	 * a field event, 0 is an error and 1 is valid; only 1 makes isValid true.
	 */
	private byte status;
	private String[] messageLines;
	/**
	 * Counts run calls; it goes back to 0 each time a field event is enqueued.
	 */
	private int tickCount;
	private DateListener listener;

	public DatePicker(String titleStr, DateListener listener) {
		this(titleStr, null, listener);
	}

	public DatePicker(String nameStr, String titleStr, DateListener listener) {
		// One numeric TextBox serves both the day and the year; its title and maximum size are set
		// again each time it is shown.
		textBox = new TextBox("", "", 4, TextField.NUMERIC);
		StringUtil.setBoxCommands(textBox, getCommands());

		// Add choices
		for (int i = 0; i < monthNames.length; i++) {
			addMenuEntry(new ChoiceOption(monthNames[i]));
		}

		status = -3;
		name = nameStr;
		title = titleStr;
		dayBuffer = new StringBuffer("1");
		monthIndex = 0;
		// Placeholder letters, not digits: edit's parseInt fails on them and reports an invalid
		// year until a year is entered.
		yearBuffer = new StringBuffer("YYYY");
		focusedField = 0;
		resetDay = true;
		resetYear = true;
		this.listener = listener;
		label = "Edit";
		Ads.registerEntity(this);
	}

	private static byte monthIndexOf(String month) {
		for (byte i = 0; i < monthNames.length; i++) {
			if (month.equals(monthNames[i])) {
				return i;
			}
		}

		// Returns -1 for any label that is not a month name; the comparison is case-sensitive.
		return -1;
	}

	/**
	 * year is not consulted, so February always allows 29 days. Example: (31, 4, y) fails because
	 * 4 is not in thirtyDayMonths, while (31, 8, y) passes.
	 */
	private static boolean isValidDate(int dayOfMonth, int month, int year) {
		if (dayOfMonth < 1) {
			return false;
		}

		// If we have an invalid month, just assume 31
		if ((month <= 0) || (month >= 13)) {
			if (dayOfMonth > 31) {
				return false;
			}
		} else {
			// We have a valid month
			if (month == 2) {
				if (dayOfMonth > 29) {
					return false;
				}
			} else {
				if (StringUtil.contains(thirtyDayMonths, month)) {
					if (dayOfMonth > 31) {
						return false;
					}
				} else {
					if (dayOfMonth > 30) {
						return false;
					}
				}
			}
		}

		return true;
	}

	private static boolean isValidYear(int year) {
		// Accepts 1900 through 2020 inclusive.
		if ((year <= 1899) || (year >= 2021)) {
			return false;
		}

		return true;
	}

	/**
	 * Done and Back are attached to the TextBox, and onCommand treats both the same way.
	 */
	public Vector getCommands() {
		Vector commands = new Vector(2);
		commands.addElement(TextFieldItem.doneCommand);
		commands.addElement(TextFieldItem.backCommand);
		return commands;
	}

	public int getDisplayHeight() {
		if (cachedHeight == -1) {
			computeHeight();
		}

		return cachedHeight;
	}

	/**
	 * Draws at fixed offsets from (2,2): the optional title, then any message lines, then the
	 * three field boxes on one row.
	 */
	public void paint(Painter painter, int xpos, int ypos, boolean disabled) {
		int x = 2;
		int y = 2;

		if (title != null) {
			painter.setColor(ThemeManager.getDisabledColor());
			painter.drawString(title, x, y, 20);
			y += 2 + font.getHeight();
		}

		// Only show the messages if the field is active.
		if (disabled && (messageLines != null) && ((status == 0) || (status == 1))) {
			// Status 1 messages use the splash background color; status 0 messages use error red.
			if (status == 1) {
				painter.setColor(ThemeManager.getSplashBgColor());
			} else {
				painter.setColor(ThemeManager.getErrorRed());
			}

			for (int i = 0; i < messageLines.length; i++) {
				painter.drawString(messageLines[i], x, y, 20);
				y += font.getHeight();

				// A 2-pixel gap goes only between lines, which matches the 2 * (n - 1) term in
				// computeHeight.
				if (i < (messageLines.length - 1)) {
					y += 2;
				}
			}

			y += 2;
		}

		// Paint the day
		String day = String.valueOf(dayBuffer);
		StringUtil.drawField(painter, disabled && (focusedField == 0), true, ThemeManager.getListItemColor(this), ThemeManager.getListItemIconColor(this), x, y, dayWidth, font.getHeight() + padding, font, day);
		x += dayWidth + 2;

		// Paint the month
		String month = monthNames[monthIndex];
		StringUtil.drawField(painter, disabled && (focusedField == 1), true, ThemeManager.getListItemColor(this), ThemeManager.getListItemIconColor(this), x, y, monthWidth, font.getHeight() + padding, font, month);
		x += monthWidth + 2;

		// Paint the year
		int iconIndex = -1;
		boolean drawDots = true;

		// For -2 and -1, drawDots is false, so the animated StatusTicker dots are drawn and icon
		// 23 is never used. Status 0 draws icon 17 and status 1 draws icon 16. For -3, -1 is
		// passed as the icon index.
		switch (status) {
		case -3:
		default:
			iconIndex = -1;
			drawDots = true;
			break;

		case -2:
		case -1:
			iconIndex = 23;
			drawDots = false;
			break;

		case 0:
			iconIndex = 17;
			drawDots = true;
			break;

		case 1:
			iconIndex = 16;
			drawDots = true;
			break;
		}

		StringUtil.drawField(painter, disabled && (focusedField == 2), true, ThemeManager.getListItemColor(this), ThemeManager.getListItemIconColor(this), x, y, yearWidth, font.getHeight() + padding, font, String.valueOf(yearBuffer));
		if (drawDots) {
			ThemeManager.drawIcon(painter, iconIndex, x + yearWidth + 2, y + ((padding + font.getHeight()) >> 1), 6);
		} else {
			painter.setFont(ThemeManager.largeStyle);
			painter.drawString(StatusTicker.getDotsText(), x + yearWidth + 2, y + 2 + 2, 20);
		}
	}

	/**
	 * Setting the reset flags again makes the first key after focusing replace a field rather than
	 * extend it; the parent's commands are then routed to this item.
	 */
	@Override
	public void onFocus() {
		super.onFocus();
		resetDay = true;
		resetYear = true;
		parent.setCommandListener(this);
	}

	/**
	 * Acts as the tap handler. Taps within the top band (2 + font height + 2) are ignored, and the
	 * x offset picks the field using the widths paint lays out. Example with dayWidth 30 and
	 * monthWidth 40: x 25 edits the day, x 60 the month (up to 72), and x 80 the year.
	 */
	public void onResize(int xpos, int ypos) {
		if (ypos <= (2 + font.getHeight() + 2)) {
			return;
		}

		if (xpos <= dayWidth) {
			// Edit day field
			focusedField = 0;
			textBox.setTitle("Select Day");
			textBox.setMaxSize(2);
			StringUtil.setContent(textBox, String.valueOf(dayBuffer));
			textBox.setCommandListener(this);
			AppServices.getScreen().showDialog(textBox, this);
		} else if (xpos <= (dayWidth + 2 + monthWidth)) {
			// Edit month - show regular choice menu
			focusedField = 1;
			parent.startSelectMode();
			repaint();
		} else {
			// Edit year field
			focusedField = 2;
			textBox.setTitle("Select Year");
			textBox.setMaxSize(4);

			// A placeholder such as YYYY is not numeric, so the box opens empty instead of showing
			// it.
			String curValue = "";
			if (StringUtil.isNumeric(yearBuffer.toString())) {
				curValue = yearBuffer.toString();
			}

			StringUtil.setContent(textBox, curValue);
			textBox.setCommandListener(this);
			AppServices.getScreen().showDialog(textBox, this);
			repaint();
		}
	}

	public boolean handleKeyDown(int keyCode, int gameAction) {
		// On the day or year field, the first clear after a reset wipes the whole buffer and later
		// ones drop the last digit. Each deletion sets status -1, so run will enqueue a field
		// event. On the month field this falls through.
		if ((keyCode == DisplayBase.cursorHeight) || AppServices.getPlatform().isClearKey(keyCode)) {
			if (focusedField == 0) {
				// Delete a day digit
				if (resetDay) {
					resetDay = false;
					dayBuffer.delete(0, dayBuffer.length());
				} else if (dayBuffer.length() > 0) {
					dayBuffer.deleteCharAt(dayBuffer.length() - 1);
				}

				status = -1;
				repaint();
				return true;
			} else if (focusedField == 2) {
				// Delete a year digit
				if (resetYear) {
					resetYear = false;
					yearBuffer.delete(0, yearBuffer.length());
				} else if (yearBuffer.length() > 0) {
					yearBuffer.deleteCharAt(yearBuffer.length() - 1);
				}

				status = -1;
				repaint();
				return true;
			}
		}

		// Check for focus switching
		if (AppServices.getPlatform().isDirectionKey(keyCode, gameAction)) {
			// Other direction keys fall through to the handling below.
			switch (gameAction) {
			case Canvas.LEFT:
				focusedField--;
				if (focusedField < 0) {
					focusedField = 0;
				}

				repaint();
				return true;

			case Canvas.RIGHT:
				focusedField++;
				if (focusedField > 2) {
					focusedField = 2;
				}

				repaint();
				return true;
			}
		}

		// Any other key on the month field opens the parent's selection menu, which holds the
		// month entries added in the constructor.
		if (focusedField == 1) {
			// Month is chosen from the menu
			parent.startSelectMode();
			return true;
		}

		// Check if we have an LES digit coming in
		if (Settings.isLes() && !AppServices.getPlatform().isSoftKey(keyCode, gameAction)) {
			int keyChar = AppServices.getPlatform().getKeyAction(keyCode);
			if (StringUtil.isNumberKey(keyChar)) {
				// We have a numeric digit
				int digit = Integer.parseInt(String.valueOf((char) keyChar));

				if (focusedField == 0) {
					if (!resetDay && (dayBuffer.length() < 2)) {
						dayBuffer.append(digit);
					} else {
						resetDay = false;
						dayBuffer.delete(0, dayBuffer.length());
						dayBuffer.append(digit);
					}

					status = -1;
				} else if (focusedField == 2) {
					if (!resetYear && (yearBuffer.length() < 4)) {
						yearBuffer.append(digit);
					} else {
						resetYear = false;
						yearBuffer.delete(0, yearBuffer.length());
						yearBuffer.append(digit);
					}

					status = -1;
				}

				repaint();
				return true;
			}
		} else {
			// Using the textbox
			int keyChar = AppServices.getPlatform().getKeyAction(keyCode);

			int digit = -1;
			if (StringUtil.isNumberKey(keyChar)) {
				digit = Integer.parseInt(String.valueOf((char) keyChar));
			}

			if (focusedField == 0) {
				// Display the textbox
				textBox.setTitle("Select Day");
				textBox.setMaxSize(2);

				if (resetDay && StringUtil.isNumeric(String.valueOf(digit))) {
					resetDay = false;
					dayBuffer.delete(0, dayBuffer.length());
					if (digit > -1) {
						dayBuffer.append(digit);
					}
				} else if ((dayBuffer.length() < 2) && StringUtil.isNumeric(String.valueOf(digit))) {
					if (digit > -1) {
						dayBuffer.append(digit);
					}
				}

				StringUtil.setContent(textBox, String.valueOf(dayBuffer));
				AppServices.getScreen().showDialog(textBox, this);
				return true;
			} else if (focusedField == 2) {
				textBox.setTitle("Select Year");
				textBox.setMaxSize(4);

				if (resetYear && StringUtil.isNumeric(String.valueOf(digit))) {
					resetYear = false;
					yearBuffer.delete(0, yearBuffer.length());
					yearBuffer.append(digit);
				} else if ((yearBuffer.length() < 4) && StringUtil.isNumeric(String.valueOf(digit))) {
					yearBuffer.append(digit);
				}

				String curValue = "";
				if (StringUtil.isNumeric(yearBuffer.toString())) {
					curValue = yearBuffer.toString();
				}

				StringUtil.setContent(textBox, curValue);
				AppServices.getScreen().showDialog(textBox, this);
				return true;
			}
		}

		return false;
	}

	public boolean handleKeyUp(int keyCode, int gameAction) {
		return false;
	}

	public String getHint() {
		return "Edit";
	}

	public String getLeftSoftKey() {
		return "Clear";
	}

	@Override
	public void handleCommand(String command) {
		monthIndex = monthIndexOf(command);
		edit();
		repaint();
	}

	/**
	 * Delegates to handleKeyDown with FIRE and key code 0, so a selection follows the same
	 * per-field handling as a key press.
	 */
	public void onSelect() {
		handleKeyDown(0, Canvas.FIRE);
	}

	/**
	 * The LCDUI callback does not act on the command; it queues it on EventDispatcher as an event
	 * for this item.
	 */
	public void commandAction(Command c, Displayable d) {
		EventDispatcher.enqueue(AppEvent.commandEvent(this, c));
	}

	/**
	 * Stops at the first failure with status 0 and a message. A valid date leaves status at -2 and
	 * passes the item to listener.onFieldChanged, so the next status is set elsewhere. Example:
	 * day "31", monthIndex 3 (Apr), year "2000" fails with Invalid day.
	 */
	public void edit() {
		status = -2;

		// Validate the date
		int year = -1;
		try {
			year = Integer.parseInt(yearBuffer.toString());
		} catch (NumberFormatException nfe) {
			setValue((byte) 0, "Invalid year");
			return;
		}

		// Check year
		if (!isValidYear(year)) {
			setValue((byte) 0, "Invalid year");
			return;
		}

		// Check month
		if ((monthIndex + 1) <= 0 || (monthIndex + 1) >= 13) {
			setValue((byte) 0, "Invalid month");
			return;
		}

		// Figure out valid day of month
		int numDays = -1;
		int day = -1;
		try {
			day = Integer.parseInt(dayBuffer.toString());
		} catch (NumberFormatException nfe) {
			setValue((byte) 0, "Invalid day");
			return;
		}

		if (!isValidDate(day, monthIndex + 1, year)) {
			setValue((byte) 0, "Invalid day");
			return;
		}
		
		// Date is valid
		listener.onFieldChanged(this);
	}

	/**
	 * Repaints on every call so the dots animate. Once at least two calls have passed with status
	 * -1, it enqueues one field event and restarts the count, so edits are reported at most once
	 * per two calls.
	 */
	public void run() {
		if (!isShown()) {
			return;
		}

		tickCount++;

		if (tickCount >= 2) {
			if (status == -1) {
				tickCount = 0;
				EventDispatcher.enqueue(AppEvent.fieldEvent(this));
			}
		}

		repaint();
	}

	public boolean shouldRun() {
		return true;
	}

	public String getName() {
		return name;
	}

	@Override
	protected void resetHeight() {
		super.resetHeight();
		cachedHeight = -1;
	}

	/**
	 * A null or empty message clears the lines; any other message is wrapped to the screen width.
	 * relayout is needed because message lines change the height from computeHeight; then the
	 * listener learns whether status is now 1.
	 */
	public void setValue(byte status, String message) {
		this.status = status;

		if (StringUtil.isEmpty(message)) {
			messageLines = null;
		} else {
			messageLines = StringUtil.wrapLines(message, font, 2,
				DisplayBase2.screenWidth - 2);
		}

		relayout();
		listener.onFieldStateChanged(this, isValid());
		repaint();
	}

	public boolean isTappable() {
		return true;
	}

	public boolean isInteractive() {
		return true;
	}

	public boolean isValid() {
		return (status == 1);
	}

	/**
	 * Puts the fields back to the untouched state the constructor sets up.
	 */
	public void clearValue() {
		tickCount = 0;
		status = -3;
		messageLines = null;
		dayBuffer = new StringBuffer("1");
		monthIndex = 0;
		yearBuffer = new StringBuffer("YYYY");
		resetDay = true;
		resetYear = true;
		// Unlike setValue(byte, String), this does not notify the listener.
		relayout();
	}

	/**
	 * Expects year-month-day with a 1-based month. Example: "1995-3-07" gives year "1995",
	 * monthIndex 2 and day "07". A non-numeric month throws NumberFormatException. Sets status 1
	 * without relayout or a listener call.
	 */
	public void setValue(String value) {
		String[] parts = StringUtil.split(value, '-');
		yearBuffer = new StringBuffer(parts[0]);
		monthIndex = (byte) (Byte.parseByte(parts[1]) - 1);
		dayBuffer = new StringBuffer(parts[2]);
		status = 1;
	}

	/**
	 * The inverse of setValue(String): the buffers are written as they stand and the month
	 * unpadded, so year "1995", index 2 and day "7" give "1995-3-7".
	 */
	public String getValue() {
		StringBuffer sb = new StringBuffer();
		sb.append(yearBuffer);
		sb.append('-');
		sb.append(monthIndex + 1);
		sb.append('-');
		sb.append(dayBuffer);
		return sb.toString();
	}

	/**
	 * Done and Back both copy the cleaned TextBox text into the focused buffer and mark it edited.
	 * Any command then empties the box and shows the parent screen again.
	 */
	public void onCommand(Command command) {
		if ((command == TextFieldItem.doneCommand) || (command == TextFieldItem.backCommand)) {
			if (focusedField == 0) {
				dayBuffer.delete(0, dayBuffer.length());
				dayBuffer.append(StringUtil.cleanInput(textBox.getString()));
				status = -1;
			} else if (focusedField == 2) {
				yearBuffer.delete(0, yearBuffer.length());
				yearBuffer.append(StringUtil.cleanInput(textBox.getString()));
				status = -1;
			}
		}

		StringUtil.setContent(textBox, "");
		AppServices.getScreen().showScreen(getParent()); // Go back
	}

	/**
	 * Returns the height without messages but caches the full height, which is what
	 * getDisplayHeight returns. Example with font height 12, a title and two message lines:
	 * itemHeight = 16 + 8 + 12 = 36, and the cache holds 36 + 24 + 2 + 2 = 64.
	 */
	public int computeHeight() {
		itemHeight = 0;

		if (title != null) {
			itemHeight = 2 + font.getHeight() + 2;
		}

		padding = 8;
		itemHeight += padding + font.getHeight();
		cachedHeight = itemHeight;

		if (messageLines != null) {
			cachedHeight += font.getHeight() * messageLines.length;
			cachedHeight += 2 * (messageLines.length - 1);
			cachedHeight += 2;
		}

		return itemHeight;
	}
}
