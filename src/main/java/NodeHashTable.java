/**
 * Hash table mapping long keys to linked nodes; each bucket is a ring with its own sentinel node.
 */
final class NodeHashTable {

    private final int capacity;
    private final LinkNode[] buckets;

    public NodeHashTable() {
        // Must stay a power of two, since key & (capacity - 1) picks the bucket; key 1030 lands in
        // bucket 6.
        this.capacity = 1024;
        this.buckets = new LinkNode[this.capacity];

        for (int i = 0; i < this.capacity; ++i) {
            LinkNode l = this.buckets[i] = new LinkNode();
            l.prev = l;
            l.next = l;
        }
    }

    public LinkNode findByKey(long key) {
        boolean normal = Config.state == 0;
        LinkNode sentinel = this.buckets[(int) (key & (long) (this.capacity - 1))];

        // Walks from the oldest node, so among duplicate keys the first one inserted is returned.
        for (LinkNode cur = sentinel.prev; cur != sentinel; cur = cur.prev) {
            if (normal && cur.key == key) return cur;
        }
        return null;
    }

    public void insertNode(LinkNode l, long key) {
        boolean normal = Config.state == 0;
        if (normal && l.next != null) l.unlink();
        LinkNode sentinel = normal ? this.buckets[(int) (key & this.capacity - 1)] : l.next;

        l.next = sentinel.next;
        l.prev = sentinel;
        l.next.prev = l;
        l.prev.next = l;
        l.key = key;
    }
}
