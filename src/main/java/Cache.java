/**
 * Keeps up to size nodes by key and drops the least recently used one when a new one comes in.
 */
final class Cache {

    private final NodeHashTable table = new NodeHashTable();

    private final DoublyLinkedList order = new DoublyLinkedList();

    private int free;

    Cache(int size) {
        free = size;
    }

    // A node that is found becomes the most recently used.
    ListNode get(long key) {
        ListNode node = (ListNode) table.findByKey(key);
        if (node != null) {
            order.addLast(node);
        }
        return node;
    }

    void put(ListNode node, long key) {
        if (free == 0) {
            ListNode oldest = order.removeFirst();
            oldest.unlink();
        } else {
            free--;
        }
        table.insertNode(node, key);
        order.addLast(node);
    }
}
