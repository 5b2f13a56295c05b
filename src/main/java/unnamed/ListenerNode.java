package unnamed;

/**
 * A node of the singly linked list of listeners a ListenerRegistry keeps, in the order added.
 */
public class ListenerNode {
    public final Object value;
    public ListenerNode next;

    public ListenerNode(Object value) {
        this.value = value;
    }

    /** Appends value; returns the head. */
    public static ListenerNode add(ListenerNode head, Object value) {
        ListenerNode node = new ListenerNode(value);
        if (head == null) return node;
        ListenerNode last = head;
        while (last.next != null) last = last.next;
        last.next = node;
        return head;
    }

    public static ListenerNode find(ListenerNode head, Object value) {
        for (ListenerNode n = head; n != null; n = n.next) {
            if (n.value == value) return n;
        }
        return null;
    }

    /** Removes the first node holding value; returns the head. */
    public static ListenerNode remove(ListenerNode head, Object value) {
        if (head == null) return null;
        if (head.value == value) return head.next;
        for (ListenerNode n = head; n.next != null; n = n.next) {
            if (n.next.value == value) {
                n.next = n.next.next;
                break;
            }
        }
        return head;
    }
}
