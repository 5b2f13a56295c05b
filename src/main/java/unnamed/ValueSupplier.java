/*
 * Supplier subtype that exposes its current value through getValue.
 */
package unnamed;

public interface ValueSupplier extends Supplier {

    Object getValue();
}
