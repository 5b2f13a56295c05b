package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class QuadTree implements Serializable {

    public List items = Collections.synchronizedList(new ArrayList<>());
    public QuadNode[] children = new QuadNode[4];

    /**
     * This returns -1 when the envelope crosses a centre line. Bounds are inclusive and later
     * checks win, so an envelope lying on the centre point yields 0.
     */
    public static int quadrant(Envelope itemEnv, double centerx, double centery) {
        int quad = -1;
        if (itemEnv.getMinX() >= centerx) {
            if (itemEnv.getMinY() >= centery)
                quad = 3;
            if (itemEnv.getMaxY() <= centery)
                quad = 1;
        }
        if (itemEnv.getMaxX() <= centerx) {
            if (itemEnv.getMinY() >= centery)
                quad = 2;
            if (itemEnv.getMaxY() <= centery)
                quad = 0;
        }
        return quad;
    }

    public void add(Object item) {
        items.add(item);
    }

    public boolean hasChildren() {
        for (int i = 0; i < 4; i++)
            if (children[i] != null)
                return true;
        return false;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * @return true if the node is empty
     */
    public boolean isEmpty() {
        return !hasChildren() && !hasItems();
    }

    public abstract boolean contains(Envelope itemEnv);

    /**
     * Removes a single item from this subtree.
     *
     * @param itemEnv the envelope containing the item
     * @param item    the item to remove
     * @return <code>true</code> if the item was found
     */
    public boolean remove(Envelope itemEnv, Object item) {
        // use envelope to restrict nodes scanned
        if (!contains(itemEnv)) return false;

        // Only the first match is removed. An emptied child is dropped so that hasChildren and
        // isEmpty stay accurate.
        boolean found = false;
        for (int i = 0; i < 4; i++) {
            if (children[i] != null) {
                found =  children[i].remove(itemEnv, item);
                if (found) {
                    // trim subquad if empty
                    if (children[i].isEmpty())
                        children[i] = null;

                    break;
                }
            }
        }

        // if item found, already removed by lower level
        if (found) return found;

        // otherwise, try to remove from this node
        return items.remove(item);
    }

    public void visit(Envelope searchEnv, ItemVisitor2 visitor) {
        if (!contains(searchEnv)) return;

        // All items of a node whose contains test passes are visited without filtering, so the
        // visitor must check envelopes itself.
        visitItems(searchEnv, visitor);

        // recurse into subquads which intersect search envelope
        for (int i = 0; i < 4; i++) {
            if (children[i] != null) {
                children[i].visit(searchEnv, visitor);
            }
        }
    }

    /**
     * process each item in the node's item list with visitor
     *
     * @param searchEnv the current search Envelope
     */
    public final void visitItems(Envelope searchEnv, ItemVisitor2 visitor) {
        // Iterating a synchronized list needs its lock. The visitor runs while holding it, so adds
        // to this node wait until it finishes.
        synchronized (items) {
            for (int i = 0; i < items.size(); i++)
                visitor.visitItem(items.get(i));
        }
    }
}
