/*
 * Exercises the linked node containers: NodeHashTable and NodeRing over LinkNode, DoublyLinkedList
 * over ListNode, and Cache, which drops its least recently used node. Adding a node that is
 * already linked moves it rather than duplicating it, and several tests check that the old
 * container no longer holds it. Cursor walks over NodeRing and DoublyLinkedList keep their place
 * across calls, and one test unlinks a node mid-walk. setUp resets two shared static flags before
 * each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// a broken link can make a walk loop forever
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NodeListsTest {

    @BeforeEach
    void normalFlow() {
        // Both flags are shared statics, so each test starts from 0 whatever ran before.
        Config.state = 0;
        Globals.flowFlag = 0;
    }

    @Test
    void hashTableFindsByKeyWithinASharedBucket() {
        NodeHashTable table = new NodeHashTable();
        LinkNode a = new LinkNode();
        LinkNode b = new LinkNode();
        table.insertNode(a, 5);
        // Keys 5 and 1029 differ by 1024 and share a bucket, so the lookups check that keys, not
        // only buckets, are compared.
        table.insertNode(b, 5 + 1024);
        assertSame(a, table.findByKey(5));
        assertSame(b, table.findByKey(5 + 1024));
        // Key 2053 falls in that bucket too but was never inserted.
        assertNull(table.findByKey(5 + 2048));

        // inserting a linked node again moves it to its new key
        table.insertNode(a, 7);
        assertNull(table.findByKey(5));
        assertSame(a, table.findByKey(7));
        assertSame(b, table.findByKey(5 + 1024));
    }

    @Test
    void ringIsFirstInFirstOut() {
        NodeRing ring = new NodeRing();
        LinkNode a = new LinkNode();
        LinkNode b = new LinkNode();
        LinkNode c = new LinkNode();
        ring.addLast(a);
        ring.addLast(b);
        // addFirst puts c ahead of a and b, so polling gives c, a, b.
        ring.addFirst(c);
        assertSame(c, ring.pollFirst());
        assertSame(a, ring.pollFirst());
        assertSame(b, ring.pollFirst());
        assertNull(ring.pollFirst());

        // a node added to a second ring leaves the first
        NodeRing other = new NodeRing();
        ring.addLast(a);
        ring.addLast(b);
        other.addLast(a);
        assertSame(b, ring.pollFirst());
        // Only b is left in the first ring once a has moved to the other.
        assertNull(ring.pollFirst());
        assertSame(a, other.pollFirst());

        ring.addLast(a);
        ring.addLast(b);
        // clear also unlinks each node, which the two null next links confirm.
        ring.clear();
        assertNull(ring.pollFirst());
        assertNull(a.next);
        assertNull(b.next);
    }

    @Test
    void ringCursorsWalkBothWays() {
        NodeRing ring = new NodeRing();
        assertNull(ring.startFirst());
        assertNull(ring.peekLast());
        LinkNode a = new LinkNode();
        LinkNode b = new LinkNode();
        LinkNode c = new LinkNode();
        ring.addLast(a);
        ring.addLast(b);
        ring.addLast(c);

        assertSame(a, ring.startFirst());
        // Unlinking the node the cursor last returned does not break the walk, since the cursor
        // already holds b.
        a.unlink(); // the cursor has already moved on
        assertSame(b, ring.nextNode());
        assertSame(c, ring.nextNode());
        assertNull(ring.nextNode());

        assertSame(c, ring.peekLast());
        assertSame(b, ring.previousNode());
        // With a unlinked the ring holds only b and c, so the backward walk ends after b.
        assertNull(ring.previousNode());
    }

    @Test
    void doublyLinkedListKeepsOrderAndSize() {
        DoublyLinkedList list = new DoublyLinkedList();
        assertNull(list.getFirst());
        assertNull(list.removeFirst());
        ListNode a = new ListNode();
        ListNode b = new ListNode();
        ListNode c = new ListNode();
        list.addLast(a);
        list.addLast(b);
        list.addLast(c);
        list.addLast(a); // moves a to the back
        // The size stays 3 because re-adding a moved it instead of adding it twice.
        assertEquals(3, list.size());
        assertSame(b, list.getFirst());
        assertSame(c, list.next());
        assertSame(a, list.next());
        assertNull(list.next());

        assertSame(b, list.removeFirst());
        assertEquals(2, list.size());
    }

    @Test
    void cacheDropsTheLeastRecentlyUsed() {
        Cache cache = new Cache(2);
        ListNode a = new ListNode();
        ListNode b = new ListNode();
        ListNode c = new ListNode();
        cache.put(a, 1);
        cache.put(b, 2);
        assertSame(b, cache.get(2));
        assertSame(a, cache.get(1)); // a becomes newest, so b is now the oldest
        // With room for two, adding c evicts b, the least recently used.
        cache.put(c, 3);
        assertNull(cache.get(2));
        assertSame(a, cache.get(1));
        assertSame(c, cache.get(3));
    }
}
