/*
 * Abstract provider of float values read by index, raw or scaled, with column and row counts, min,
 * max, timestamp, reset and copy.
 */
package unnamed;

public abstract class ValueSource2 {

    public abstract int getColumns();

    public abstract int getRows();

    public abstract float getMin();

    public abstract float getMax();

    public abstract void reset();

    public abstract long getTimestamp();

    public abstract float getValueAt(int index);

    public abstract float getScaledValue(int index);

    public abstract ValueSource2 copy();
}
