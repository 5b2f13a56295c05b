package unnamed;

/**
 * A collection of int values.
 */
public interface IntCollection2 extends IntCollection {
    /**
     * Add an int to the collection.
     * 
     * @param val the value to add.
     */
    public boolean add(int val);
}
