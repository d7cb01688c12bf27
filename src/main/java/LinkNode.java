/**
 * A node used within a linked list.
 */
class LinkNode {

	/**
	 * The link to the previous node in the linked list.
	 */
	LinkNode prev;

	/**
	 * The link to the next node in the linked list.
	 */
	LinkNode next;

	/**
	 * The key of this node.
	 */
	long key;

	/**
	 * Un-links this {@link LinkNode} from the linked list.
	 */
	final void unlink() {
		if (next == null) {
			return;
		}
		next.prev = prev;
		prev.next = next;
		next = null;
		prev = null;
	}

}
