/*
 * Keeps ListNode values in a singly linked list that appends at the tail in constant time; both
 * methods lock on the list.
 */
package unnamed;

/**
 * Singly linked lists of ListNode.
 */
public class LinkedNodes {

    /** A list kept in insertion order. */
    public static class NodeList {
        private ListNode head;
        private ListNode tail;

        public NodeList() {
        }

        public synchronized void add(ListNode node) {
            // Clearing next stops a reused node from carrying its old successors into this list.
            node.next = null;
            if (tail == null) {
                head = tail = node;
            } else {
                tail.next = node;
                tail = node;
            }
        }

        public synchronized ListNode first() {
            return head;
        }
    }
}
