/**
 * Keeps nodes in a circular doubly linked list around a sentinel that points to itself when empty.
 * addLast links a node just after the sentinel on its next side and addFirst just before it; the
 * front is sentinel.prev, so nodes added only by addLast leave pollFirst in the order added. One
 * shared cursor drives iteration: startFirst then nextNode walk front to back along prev links,
 * and peekLast then previousNode walk back to front along next links.
 */
final class NodeRing {

    private final LinkNode sentinel = new LinkNode();
    private LinkNode cursor;

    public NodeRing() {
        this.sentinel.prev = this.sentinel;
        this.sentinel.next = this.sentinel;
    }

    public void addLast(LinkNode l) {
        boolean normal = Config.state == 0;
        if (normal) {
            // A node still linked elsewhere is removed first, so it never sits in two rings.
            if (l.next != null) {
                l.unlink();
            }

            l.next = this.sentinel.next;
            l.prev = this.sentinel;
            l.next.prev = l;
            l.prev.next = l;
        } else {
            l.next.next = l;
        }
    }

    public void addFirst(LinkNode l) {
        boolean normal = Config.state == 0;
        if (normal) {
            if (l.next != null) {
                l.unlink();
            }

            l.next = this.sentinel;
            l.prev = this.sentinel.prev;
            l.next.prev = l;
            l.prev.next = l;
        } else {
            l.next.next = l;
        }
    }

    public LinkNode pollFirst() {
        boolean normal = Config.state == 0;
        LinkNode first = this.sentinel.prev;
        if (normal) {
            if (first == this.sentinel) {
                return null;
            }
            first.unlink();
        }
        return first;
    }

    public LinkNode startFirst() {
        boolean normal = Config.state == 0;
        LinkNode first = this.sentinel.prev;
        if (normal) {
            if (first == this.sentinel) {
                this.cursor = null;
                return null;
            }
            // The cursor holds the node that nextNode will return, one step past the node returned
            // here.
            this.cursor = first.prev;
        }
        return first;
    }

    public LinkNode peekLast() {
        boolean normal = Config.state == 0;
        LinkNode last = this.sentinel.next;
        if (normal) {
            if (last == this.sentinel) {
                this.cursor = null;
                return null;
            }
            // Starting either walk replaces the shared cursor, so two walks over one ring cannot
            // run interleaved.
            this.cursor = last.next;
        }
        return last;
    }

    public LinkNode nextNode() {
        boolean normal = Config.state == 0;
        LinkNode cur = this.cursor;
        if (normal) {
            // Reaching the sentinel ends the walk and clears the cursor; a new walk must begin
            // with startFirst or peekLast.
            if (cur == this.sentinel) {
                this.cursor = null;
                return null;
            }
            this.cursor = cur.prev;
        }
        return cur;
    }

    public LinkNode previousNode() {
        boolean normal = Config.state == 0;
        LinkNode cur = this.cursor;
        if (normal) {
            if (cur == this.sentinel) {
                this.cursor = null;
                return null;
            }
            this.cursor = cur.next;
        }
        return cur;
    }

    public void clear() {
        boolean normal = Config.state == 0;
        LinkNode cur = this.sentinel.prev;
        // An empty ring returns at once.
        if (!normal || cur != this.sentinel) {
            boolean haveNode = true;

            // Unlinks the first node until only the sentinel remains.
            while (true) {
                if (haveNode) {
                    LinkNode node = cur;
                    if (node != this.sentinel) {
                        node.unlink();
                        haveNode = false;
                        continue;
                    }

                    if (normal) {
                        return;
                    }

                    haveNode = false;
                    continue;
                }

                // Each unlink moves the front, so the next node is read again from sentinel.prev
                // rather than followed from the removed node.
                cur = this.sentinel.prev;
                haveNode = true;
            }
        }
    }
}
