package unnamed;

/**
 * A node of a doubly linked list of segments. The last node (no next yet) is locked: it stays in
 * the list. cleanup() unlinks a node that is no longer needed.
 */
public abstract class Node2 {
    public volatile Node2 prev;
    public volatile Node2 next;

    private static final Object CLEANUP_LOCK = new Object();

    public Node2(Node2 prev) {
        this.prev = prev;
    }

    public boolean isLocked() {
        return next == null;
    }

    /** Removes this node from the list, joining its neighbours. */
    public synchronized void cleanup() {
        synchronized (CLEANUP_LOCK) {
            if (isLocked()) return;
            Node2 p = prev;
            Node2 n = next;
            if (n != null) n.prev = p;
            if (p != null) p.next = n;
            prev = null;
        }
    }
}
