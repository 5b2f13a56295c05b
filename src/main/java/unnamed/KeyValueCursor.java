/*
 * Mutable index, key and value triple whose toString prints all three.
 */
package unnamed;

public final class KeyValueCursor {
    public int index;
    public long key;
    public long value;

    @Override
    public String toString() {
        return "[cursor" + ", index: " + index + ", key: " + key + ", value: " + value + "]";
    }
}
