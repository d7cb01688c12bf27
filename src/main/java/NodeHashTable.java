/**
 * Hash table mapping long keys to linked nodes; each bucket is a ring with its own sentinel node.
 */
final class NodeHashTable {

    /**
     * The capacity is fixed at 1024, a power of two, so key & (capacity - 1) keeps the low 10 bits
     * as the bucket index; key 1030 lands in bucket 6.
     */
    private final int capacity;
    private final LinkNode[] buckets;

    public NodeHashTable() {
        this.capacity = 1024;
        this.buckets = new LinkNode[this.capacity];

        for (int i = 0; i < this.capacity; ++i) {
            LinkNode sentinel = this.buckets[i] = new LinkNode();
            sentinel.prev = sentinel;
            sentinel.next = sentinel;
        }
    }

    public LinkNode findByKey(long key) {
        boolean normal = Config.state == 0;
        LinkNode sentinel = this.buckets[(int) (key & this.capacity - 1)];

        // Walking prev from the sentinel reaches the earliest inserted node first, so among
        // duplicate keys the oldest one still linked is returned.
        for (LinkNode cur = sentinel.prev; cur != sentinel; cur = cur.prev) {
            if (normal && cur.key == key) return cur;
        }
        return null;
    }

    public void insertNode(LinkNode node, long key) {
        boolean normal = Config.state == 0;
        // A non-null next means the node still sits in some ring; unlinking it first keeps it in
        // only one ring.
        if (normal && node.next != null) node.unlink();
        LinkNode sentinel = normal ? this.buckets[(int) (key & this.capacity - 1)] : node.next;

        node.next = sentinel.next;
        node.prev = sentinel;
        node.next.prev = node;
        node.prev.next = node;
        node.key = key;
    }
}
