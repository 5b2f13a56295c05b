/*
 * A typed entry holding a long that starts at -1, always reports type 0, and prints as its decimal
 * value.
 */
package unnamed;

public class IndexedValue implements TypedEntry {
    public long value = -1;
    @Override
    public int getType() {
        return 0;
    }
    @Override
    public String toString() {
        return value +"";
    }
}
