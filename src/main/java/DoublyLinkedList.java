/**
 * A doubly-linked list implementation that will iterate over the elements of
 * the list from the first link until the end of the list.
 */
final class DoublyLinkedList {

	/**
	 * The dummy link to the head of the list.
	 */
	private final ListNode sentinel;

	/**
	 * The link to the next element within the list.
	 */
	private ListNode cursor;

	/**
	 * Creates a new double-linked list.
	 */
	public DoublyLinkedList() {
		sentinel = new ListNode();
		sentinel.prev2 = sentinel;
		sentinel.next2 = sentinel;
	}

	/**
	 * Adds the linkable object to the bottom of the linked list.
	 *
	 * @param linkable
	 *            The linkable object to add to the bottom of the list.
	 */
	public void addLast(ListNode linkable) {
		if (linkable.next2 != null)
			linkable.unlink2();
		linkable.next2 = sentinel.next2;
		linkable.prev2 = sentinel;
		linkable.next2.prev2 = linkable;
		linkable.prev2.next2 = linkable;
	}

	/**
	 * Removes the first linkable object from the list and returns its
	 * reference.
	 *
	 * @return The linkable object from the head of the list, {@code null} if the
	 *         list is empty.
	 * @see DoublyLinkedList#getFirst()
	 * @see DoublyLinkedList#next()
	 */
	public ListNode removeFirst() {
		ListNode next = sentinel.prev2;
		if (next == sentinel)
			return null;
		next.unlink2();
		return next;
	}

	/**
	 * Returns a reference to the first linkable object in the list.
	 *
	 * @return The first linkable object within the list.
	 * @see DoublyLinkedList#removeFirst()
	 * @see DoublyLinkedList#next()
	 */
	public ListNode getFirst() {
		ListNode node = sentinel.prev2;
		if (node == sentinel) {
			cursor = null;
			return null;
		}
		cursor = node.prev2;
		return node;
	}

	/**
	 * Returns the next linkable object within the linked list.
	 *
	 * @return The next linkable object within the linked list.
	 * @see DoublyLinkedList#removeFirst()
	 * @see DoublyLinkedList#getFirst()
	 */
	public ListNode next() {
		ListNode node = cursor;
		if (node == sentinel) {
			cursor = null;
			return null;
		}
		cursor = cursor.prev2;
		return node;
	}

	/**
	 * Returns the size of the linked list.
	 *
	 * @return The size of the linked list.
	 */
	public int size() {
		int count = 0;
		for (ListNode node = sentinel.prev2; node != sentinel; node = node.prev2)
			count++;
		return count;
	}

}
