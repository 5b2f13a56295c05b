package unnamed;

/**
 * A node of a singly linked list.
 */
public class ListNode {

    public final Object value;
    public ListNode next;

    public ListNode(Object value) {
        this.value = value;
    }
}
