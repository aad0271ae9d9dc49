/*
 * Shows an optional caption above a box holding the current choice and a drop-down arrow. Choices
 * live as menu labels, optionally with a parallel vector of values; onSelect opens the parent's
 * select popup on the current index, and the chosen label returns through handleCommand, which
 * displays it and tells the listener. The text "Please Select" marks the unchosen state, and
 * getSelectedValue maps the chosen label's position to its value.
 */
import java.util.Vector;

/**
 * Field used to show a drop-down menu of multiple values. The chosen value is
 * shown in the field.
 */
public class DropDownField extends LabelItem implements CommandTarget {
	private int mode;

	private static final Font2 font = ThemeManager.getPlainStyleAlt();
	/**
	 * Room around the value text for the arrow and margins; valueWidth adds the text width to it.
	 */
	protected static final int FIELD_PADDING = 6 + ThemeManager.baseSize + 2 + 2;

	private int marginTop = 2;

	private int valueWidth = -1;
	private int rowHeight;

	private String selectedValue;

	private SelectionListener listener;

	private Vector values;

	private static final int MODE_CUSTOM = 0;
	private static final int MODE_VALUES = 1;

	public DropDownField() {
		this( null, DropDownField.MODE_CUSTOM, null );
	}

	public DropDownField( final String message ) {
		this( message, DropDownField.MODE_CUSTOM, null );
	}

	public DropDownField( final String message, final SelectionListener selectionListener ) {
		this( message, DropDownField.MODE_CUSTOM, selectionListener );
	}

	private DropDownField( final String message, final int mode,
			final SelectionListener selectionListener ) {
		super();
		this.text = message;
		// The caption goes to text and the placeholder becomes the shown value.
		this.setText( "Please Select" );
		this.label = "Change";

		this.listener = selectionListener;
		this.mode = mode;
	}

	public static DropDownField withValues( final String message ) {
		final DropDownField field = new DropDownField( message, DropDownField.MODE_VALUES, null );
		field.values = new Vector();
		return field;
	}

	public void clearOptions() {
		if ( this.values != null )
			this.values.removeAllElements();
		// Options and their values are dropped together so they stay in step with the menu.
		this.menuEntries = new Vector( 5 );
		this.setText( "Please Select" );
	}

	public int getSelectedIndex() {
		if ( this.selectedValue == null ) return -1;

		// Linear search; the first option with an equal label wins, and -1 means nothing matched,
		// including the placeholder unless an option carries that label.
		for ( int i = 0; i < this.menuEntries.size(); i++ ) {
			final ChoiceOption option = (ChoiceOption) this.menuEntries.elementAt( i );
			if ( this.selectedValue.equals( option.getLabel() ) ) return i;
		}

		return -1;
	}

	public String getText() {
		return this.selectedValue;
	}

	public void setText( final String str ) {
		this.selectedValue = str;
		this.valueWidth = DropDownField.FIELD_PADDING
				+ DropDownField.font.stringWidth( this.selectedValue );
		this.repaint();
	}

	public void setLabel( final String label ) {
		this.text = label;
		this.repaint();
	}

	public void paint( final Painter painter, final int width, final int height,
			final boolean focused ) {
		final int x = 0 + ( 1 * 2 );
		int y = this.marginTop;

		if ( this.text != null ) {
			painter.setFont( DropDownField.font );

			painter.setColor( ThemeManager.getListItemTextColor( this ) );
			painter.drawString( this.text, x, y, Painter.LEFT | Painter.TOP );

			// The value box sits 2 plus a font height below the caption.
			y += 0 + ( 1 * 2 ) + DropDownField.font.getHeight() + ( 1 * 0 );
		}

		StringUtil.drawField( painter, focused, this.isEnabled(),
				ThemeManager.getListItemColor( this ), ThemeManager.getListItemIconColor( this ), x,
				y, this.valueWidth, this.rowHeight + DropDownField.font.getHeight(),
				DropDownField.font, this.selectedValue );

		painter.setColor( ThemeManager.getListItemTextColor( this ) );
		// The arrow sits baseSize + 4 in from the box's right end and is centered vertically: with
		// rowHeight 8, font height 14 and halfSize 4 it starts (22 - 4) >> 1 = 9 below the box
		// top.
		StringUtil.drawArrow( painter, x + this.valueWidth - 2
				- 2 - ThemeManager.baseSize, y
				+ ( ( ( this.rowHeight + DropDownField.font.getHeight() ) - ThemeManager.halfSize ) >> 1 ),
				ThemeManager.baseSize );
	}

	@Override
	public void onFocus() {
		super.onFocus();
		this.parent.setCommandListener( this );
	}

	public void handleCommand( final String command ) {
		this.setText( command );

		if ( this.listener != null ) this.listener.onSelectionChanged( this, command );
	}

	public void onSelect() {
		if ( this.isEnabled() ) {
			this.parent.startSelectMode();
			this.parent.getSelectPopup().setFocusedItem( this.getSelectedIndex() );
		}
	}

	@Override
	public int computeHeight() {
		this.rowHeight = 8;

		this.itemHeight = this.marginTop;

		if ( this.text != null ) {
			this.itemHeight += 0 + ( 1 * 2 ) + DropDownField.font.getHeight() + ( 1 * 2 );
		}

		// With marginTop 2, font height 14 and a caption: 2 + (2 + 14 + 2) + (8 + 14 + 2) = 44.
		this.itemHeight += this.rowHeight + DropDownField.font.getHeight() + ( 1 * 2 );

		return this.itemHeight;
	}

	public boolean isTappable() {
		return true;
	}

	public void setMarginTop( final int margin ) {
		this.marginTop = margin;
	}

	public void addOption( final String message, final String val ) {
		if ( this.values == null ) this.values = new Vector();
		this.addMenuLabel( message );
		this.values.addElement( val );
	}

	public void addOption( final String message ) {
		this.addMenuLabel( message );
	}

	public void setDisplayMode( final int mode ) {
		this.mode = mode;
	}

	public String getSelectedValue() {
		final int index = this.getSelectedIndex();
		if ( index == -1 ) return null;

		// Assumes the options were added with values in the same order as the menu labels, so the
		// index lines up.
		return (String) this.values.elementAt( index );
	}

	public boolean hasSelection() {
		// Compares the shown text against the placeholder rather than looking up an option.
		return !this.getText().equals( "Please Select" );
	}
}
