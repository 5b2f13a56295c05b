package unnamed;

/**
 * Untyped test; implementations cast obj themselves.
 */
public interface ObjectPredicate {
    /**
     * Return true if 'obj' passes the test, false otherwise.
     */
    boolean test(Object obj);
}
