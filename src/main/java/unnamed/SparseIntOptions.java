/*
 * Holds up to ten int settings indexed 0 to 9. presentMask records which slots were set, so an
 * unset slot can be told apart from a stored zero.
 */
package unnamed;

public final class SparseIntOptions
{
    public static final Companion Companion = new Companion();
    public final int[] slots = new int[10];
    public int presentMask;

    public final int getSlot(final int slot) {
        return this.slots[slot];
    }

    public final int getSlot1OrDefault() {
        // Bit 1 of the mask marks slot 1. The getters for slots 7, 4 and 5 test bits 7 (0x80), 4
        // (0x10) and 5 (0x20) the same way.
        return ((this.presentMask & 2) != 0) ? this.slots[1] : -1;
    }

    public final int getSlot7OrDefault() {
        return ((this.presentMask & 0x80) != 0) ? this.slots[7] : 65535;
    }

    public final int getSlot4OrDefault() {
        return ((this.presentMask & 0x10) != 0) ? this.slots[4] : Integer.MAX_VALUE;
    }

    public final int getSlot5OrDefault(final int defaultValue) {
        return ((this.presentMask & 0x20) != 0) ? this.slots[5] : defaultValue;
    }

    public final boolean hasSlot(final int slot) {
        return (1 << slot & this.presentMask) != 0x0;
    }

    public final void copyFrom(final SparseIntOptions other) {
        // Only slots present in other overwrite values here; slots absent there keep their current
        // values.
        for (int i = 0; i < 10; ++i) {
            if (other.hasSlot(i)) {
                this.setSlot(i, other.getSlot(i));
            }
        }
    }

    public final SparseIntOptions setSlot(final int slot, final int value) {
        // Out-of-range slots are ignored without error. getSlot has no such check and reads 0 for
        // a slot never set.
        if (slot >= 0 && slot < this.slots.length) {
            this.presentMask |= 1 << slot;
            this.slots[slot] = value;
        }
        return this;
    }

    public final int slotCount() {
        return Integer.bitCount(this.presentMask);
    }

    public static final class Companion
    {
        public Companion() {
        }
    }
}
