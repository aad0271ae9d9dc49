/**
 * Fields are only reached through the static helpers. The setters return the value they set, so
 * calls can be chained.
 */
class ListNode {
	/**
	 * Instance fields
	 */
	private Object value;
	private ListNode next;

	/**
	 * Private constructor.
	 */
	private ListNode() {}

	/**
	 * tag is never read and may be null.
	 */
	ListNode(NodeTag tag) {
		this();
	}

	/**
	 * Sets the value stored in this node.
	 */
	static Object setValue(ListNode node, Object value) {
		node.value = value;
		return value;
	}

	/**
	 * Sets the next node in the list.
	 */
	static ListNode setNext(ListNode node, ListNode nextNode) {
		node.next = nextNode;
		return nextNode;
	}

	/**
	 * Gets the next node in the list.
	 */
	static ListNode getNext(ListNode node) {
		return node.next;
	}

	/**
	 * Gets the value stored in this node.
	 */
	static Object getValue(ListNode node) {
		return node.value;
	}
}
