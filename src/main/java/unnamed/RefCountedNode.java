/*
 * Keeps a node's counts in one int, changed only through an AtomicIntegerFieldUpdater, and
 * compares the whole packed value with a limit that subclasses supply. A node counts as removable
 * only when that value equals the limit and the node is not locked.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class RefCountedNode extends Node2 implements Reclaimable {
    public final long address;
    private volatile int cleanedAndPointers;
    public static final AtomicIntegerFieldUpdater<RefCountedNode> cleanedAndPointersUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RefCountedNode.class, "cleanedAndPointers");

    public RefCountedNode(long address, RefCountedNode parent, int initialPointers) {
        super(parent);
        this.address = address;
        // Pointers are counted from bit 16 up; the low 16 bits hold the cleaned count
        this.cleanedAndPointers = initialPointers << 16;
    }

    public abstract int getPointerLimit();

    public abstract void completeWithError(int code, Throwable t, ErrorReporter reporter);

    @Override
    public boolean isRemovable() {
        return cleanedAndPointersUpdater.get(this) == getPointerLimit() && !isLocked();
    }

    /**
     * Subtracts one pointer (65536) and checks the result, e.g. 2 pointers and 3 cleaned is
     * 131075, which drops to 65539.
     */
    public final boolean releasePointer() {
        return cleanedAndPointersUpdater.addAndGet(this, -(1 << 16)) == getPointerLimit() && !isLocked();
    }

    public final void addPointer() {
        // Adds one to the low 16-bit count, not to the pointers; cleanup runs only when the packed
        // value reaches exactly the limit.
        if (cleanedAndPointersUpdater.incrementAndGet(this) == getPointerLimit())
            cleanup();
    }

    /**
     * Retries compareAndSet until one pointer is added, giving up only once the node is seen at
     * its limit and unlocked.
     */
    public final boolean tryAcquire() {
        while (true) {
            int current = cleanedAndPointersUpdater.get(this);
            if (current == getPointerLimit() && !isLocked())
                return false;
            if (cleanedAndPointersUpdater.compareAndSet(this, current, current + (1 << 16)))
                return true;
        }
    }
}
