/**
 * Describes one menu choice and builds its list item: a label alone, or a label with an int that
 * createItem applies as the item's color. A plain option whose label equals the SEPARATOR label
 * "-" becomes a separator item; every other option becomes a CheckItem with alignment 2.
 */
public class ChoiceOption {

	public static final ChoiceOption SEPARATOR = new ChoiceOption( "-" );

	private int kind = 0;
	private int value;

	protected String label;
	private String[] items;

	public ChoiceOption( final String label ) {
		this.label = label;
	}

	public ChoiceOption( final String label, final int value ) {
		this( label );

		this.value = value;
		this.kind = 1;
	}

	public String getLabel() {
		return this.label;
	}

	public String[] getItems() {
		return this.items;
	}

	public boolean hasItems() {
		return this.items != null;
	}

	public ListItem createItem() {
		ListItem result = null;

		switch ( this.kind ) {
		case 0:
			if ( this.label.equals( SEPARATOR.label ) ) {
				result = new SeparatorItem( true );
				break;
			}

			result = new CheckItem( this.label, -1, null );
			( (CheckItem) result ).setAlignment( 2 );
			break;
		case 1:
			result = new CheckItem( this.label, -1, null );

			( (CheckItem) result ).setAlignment( 2 );
			( (CheckItem) result ).setColor( this.value );
			break;
		}

		return result;
	}

}
