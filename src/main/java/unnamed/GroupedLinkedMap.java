/*
 * Groups pooled values by Poolable key in a circular doubly linked ring anchored at a sentinel
 * head. keyToNode maps each key to its node and must always agree with the ring. get moves a node
 * to the front and pops a value. removeLast scans from head.prev, so keys that were read recently
 * are drained last. When an equal key is already stored, the caller's key is released because the
 * stored one is reused.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores a list of values for each key and keeps the keys in a linked order: keys that are read
 * move to the front, new keys are added at the back, and values are removed from the back first.
 */
public class GroupedLinkedMap {
    /**
     * Sentinel holding no key: head.next is the front, head.prev is the back, and the ring is
     * empty when both point to head.
     */
    public final Node2 head = new Node2();
    public final Map<Poolable, Node2> keyToNode = new HashMap<>();

    @Nullable
    public Object get(Poolable key) {
        // A miss still creates and records an empty node, so the key takes its place at the front
        // and the call returns null.
        Node2 node = keyToNode.get(key);
        if (node == null) {
            node = new Node2(key);
            keyToNode.put(key, node);
        } else {
            key.release();
        }
        makeHead(node);
        return node.pop();
    }

    /**
     * unlink is harmless on a fresh node, whose prev and next point to itself.
     */
    public final void makeHead(Node2 node) {
        unlink(node);
        node.prev = head;
        node.next = head.next;
        link(node);
    }

    public final void makeTail(Node2 node) {
        unlink(node);
        node.prev = head.prev;
        node.next = head;
        link(node);
    }

    public void put(Poolable key, Object value) {
        Node2 node = keyToNode.get(key);

        if (node == null) {
            node = new Node2(key);
            makeTail(node);
            keyToNode.put(key, node);
        } else {
            key.release();
        }
        node.add(value);
    }

    @Nullable
    public Object removeLast() {
        Node2 last = head.prev;

        while (!last.equals(head)) {
            Object removed = last.pop();
            if (removed != null) {
                return removed;
            }
            // Empty nodes are removed as they are found.
            unlink(last);
            // unlink leaves the node's own prev pointer intact, so stepping to last.prev below
            // still reaches the next node toward the front.
            keyToNode.remove(last.key);
            Poolable key = (Poolable) last.key;
            key.release();
            last = last.prev;
        }
        return null;

    }

    /**
     * Returns a string representation of the contents of this map.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GroupedLinkedMap( ");

        boolean hadAtLeastOneItem = false;
        Node2 current = head.next;
        while (!current.equals(head)) {
            hadAtLeastOneItem = true;
            sb.append('{').append(current.key).append(':').append(current.size()).append("}, ");

            current = current.next;
        }
        if (hadAtLeastOneItem) {
            // Trims the trailing ", " left after the last entry.
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.append(" )").toString();
    }

    public static void unlink(Node2 node) {
        node.prev.next = node.next;
        node.next.prev = node.prev;
    }

    public static void link(Node2 node) {
        node.next.prev = node;
        node.prev.next = node;
    }

    public static class Node2 {
        public final Object key;
        public Node2 prev = this;
        public Node2 next = this;
        @Nullable
        public List values;

        public Node2() {
            this(null);
        }

        public Node2(Object key) {
            this.key = key;
        }

        @Nullable
        public Object pop() {
            final int size = size();
            return size > 0 ? values.remove(size - 1) : null;
        }

        public int size() {
            return values != null ? values.size() : 0;
        }

        public void add(Object value) {
            if (values == null) {
                values = new ArrayList<>();
            }
            values.add(value);
        }

    }
}
