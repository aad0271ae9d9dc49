/**
 * A singly linked list data structure. The list always starts at the
 * first added element. The last added element is the last in the list. It
 * supports operations in O(n) where n is the length of the list, thus it is
 * not optimal for superlong lists.
 */
public final class LinkedQueue {

	/**
	 * The first node in the list.
	 */
	private ListNode head = null;

	/**
	 * The last node in the list.
	 */
	private ListNode tail = null;

	/**
	 * Keeps the current state of iteration.
	 */
	private ListNode cursor = null;

	/**
	 * The number of elements in the list.
	 */
    private int size;

	/**
	 * Adds an element at the end ot the list.
	 */

    public void add(Object x) {
        if (x == null) {
            throw new NullPointerException();
        }

        // The null tag only selects the package-visible constructor.
        ListNode newNode = new ListNode(null);
		ListNode.setValue(newNode, x);

        // Head and tail share the single node, so later adds can append through tail.
        if (size == 0) { //empty list
            head = newNode;
            tail = head;
            size = 1;
        } else { //not empty
			ListNode.setNext(tail, newNode);
			tail = newNode;
            size++;
        }
    }

	/**
	 * Inserts an element at an arbitrary position within the linked list.
	 */
    public void insert(Object x, int where) {
        if (x == null) {
            throw new NullPointerException();
        }

		// Index 0 is handled here because nodeAt(-1) would throw. This also covers an empty list.
		// Valid positions are 0 to size; where == size appends after the tail.
		if (where == 0) {
			ListNode first = new ListNode(null);
			ListNode.setValue(first, x);
			ListNode.setNext(first, head);
			head = first;
			if (size == 0) {
				tail = first;
			}
			size++;
			return;
		}

		// Throws ArrayIndexOutOfBoundsException when where is negative or greater than size.
		ListNode before = nodeAt(where - 1); //graceful exception if not found

        //we got a pos in our list: between before and before.next
        ListNode newNode = new ListNode(null);
		ListNode.setValue(newNode, x);
		ListNode.setNext(newNode, ListNode.getNext(before));
		ListNode.setNext(before, newNode);
		if (before == tail) {
			tail = newNode;
		}

        size++;
    }

    /**
     * Checks for an empty list.
	 */
	public boolean isEmpty() {
		return size == 0;
	}

    /**
     * Checks whether an element is contained in the list
     */
    public boolean contains(Object x) {
        // Matches by identity (==), not equals. Each get walks from head, so the whole check is
        // quadratic in size.
        for (int i = 0; i < size; i++) {
            if (get(i) == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get node a "where" position. Starts from 0.
	 */
	private ListNode nodeAt(int where) {
        if (where < 0)
			throw new ArrayIndexOutOfBoundsException(where); //invalid pos
        if (where >= size)
			throw new ArrayIndexOutOfBoundsException(where);

        ListNode curNode = head;
		for (int i = 0; i < where; i++) {
			curNode = ListNode.getNext(curNode);
		}

        return curNode;
	}

	/**
	 * Gets an arbitrary element with the linked list.
	 */
    public Object get(int where) {
		return ListNode.getValue(nodeAt(where));
    }

    /**
     * Gets the size of the linked list.
	 */
    public int size() {
        return size;
    }


	/**
	 * Valid positions are 0 to size - 1.
	 */
	public Object remove(int where) {
        // get preceding node to permit deleting of correct node
        if (where == 0) {
			// just move head
            if (size == 0)
				throw new ArrayIndexOutOfBoundsException(where);

            Object pop = ListNode.getValue(head);
            // Removing the last element leaves tail pointing at the old node. This is harmless
            // because add and insert check size == 0 and reset tail.
            head = ListNode.getNext(head);
			size--;
			return pop;
		}

        ListNode before = nodeAt(where - 1); //boundary check

        Object value = ListNode.getValue(ListNode.getNext(before)); //the remove result
        if (ListNode.getNext(before) == tail) {
			// we are going to remove the tail. so we set the tail
			// to the preceding node
			ListNode.setNext(before, null);
			tail = before;
		} else {
			ListNode.setNext(before, ListNode.getNext(ListNode.getNext(before)));
		}

		size--;

        return value;
    }

    /**
     * Creates an iteration over the list. The current element is set to the
     * head of the list
     */

	public void mark() {
		cursor = head;
    }

    /**
     * Gets the next element. Returns null if there are no more elements.
	 */
    public Object next() {
        // add rejects null, so null here only means the end. mark and next share one cursor, so
        // nested iterations interfere.
        if (cursor == null) return null;

		Object value = ListNode.getValue(cursor);
		cursor = ListNode.getNext(cursor);
        return value;
    }

    /**
	 * Copies the list items into array.
     */
    public void copyInto(Object[] array) {
        // array must hold at least size() elements, or ArrayIndexOutOfBoundsException is thrown.
        // Calling mark also resets any iteration in progress.
        Object e;
		int i = 0;

        mark();
		while ((e = next()) != null) {
            array[i] = e;
            i++;
        }
    }

}
