/*
 * Value provider that returns the same object on every get. The factory method of rejects null
 * through Preconditions2, while the constructor and EMPTY take null as the value.
 */
package unnamed;

public final class ConstantSupplier implements ValueProvider {
    public static final ConstantSupplier EMPTY = new ConstantSupplier(null);
    public final Object value;

    public ConstantSupplier(Object value) {
        this.value = value;
    }

    public static ValueProvider of(Object value) {
        return new ConstantSupplier(Preconditions2.checkNotNull(value, "instance cannot be null"));
    }

    @Override
    public Object get() {
        return this.value;
    }
}
