/*
 * Abstract wrapper that keeps its wrapped item in a final field.
 */
package unnamed;

public abstract class AbstractWrapper extends WrapperBase {

    public final WrappedItem base;

    public AbstractWrapper(WrappedItem base) {
        this.base = base;
    }
}
