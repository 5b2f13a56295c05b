package unnamed;

/**
 * Base field that forwards its calls to a wrapped, supported field.
 */
public abstract class DelegatingDateTimeField extends ye1 {
    /**
     * Set once in the constructor. The calls below forward to it unchanged.
     */
    public final h82 field;

    /**
     * Constructor.
     *
     * @param field field to delegate to, not null
     * @param type  the type passed to the base class
     */
    public DelegatingDateTimeField(h82 field, i82 type) {
        super(type);
        // Only fields whose C() returns true are accepted, so the stored field is never null.
        if (field == null) {
            throw new IllegalArgumentException("The field must not be null");
        } else if (field.C()) {
            this.field = field;
        } else {
            throw new IllegalArgumentException("The field must be supported");
        }
    }

    @Override
    public boolean B() {
        return this.field.B();
    }

    @Override
    public long J(long j, int i) {
        return this.field.J(j, i);
    }

    public final h82 getField() {
        return this.field;
    }

    @Override
    public int c(long j) {
        return this.field.c(j);
    }

    @Override
    public rk2 p() {
        return this.field.p();
    }

    @Override
    public int s() {
        return this.field.s();
    }

    @Override
    public int t() {
        return this.field.t();
    }

    @Override
    public rk2 y() {
        return this.field.y();
    }
}
