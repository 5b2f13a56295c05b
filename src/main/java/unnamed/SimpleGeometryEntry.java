package unnamed;

/**
 * Immutable pair of a value and a non-null geometry that serves as a ValueHolder. The geometry is
 * reported as the value type, and no source function is given. Equality and hashing both use the
 * value and the geometry together.
 */
public final class SimpleGeometryEntry implements ValueHolder {
    public final Object value;
    public final Geometry geometry;

    public SimpleGeometryEntry(Object value, Geometry geometry) {
        // Only the geometry is checked; the value may be null.
        Checks.checkNotNull(geometry);
        this.value = value;
        this.geometry = geometry;
    }

    public static ValueHolder of(Object value, Geometry geometry) {
        return new SimpleGeometryEntry(value, geometry);
    }

    @Override
    public Object value() { return value; }

    @Override
    public Geometry getValueType() { return geometry; }

    /** An entry is made from its value and geometry, not by a function. */
    @Override
    public Function getSource() { return null; }

    @Override
    public boolean equals(Object o) {
        // A null cast result makes the objects unequal; otherwise both fields are compared with
        // ObjectUtils2.equal.
        SimpleGeometryEntry thatObject = TypeUtils.cast(o, SimpleGeometryEntry.class) ;
        return thatObject != null
                && ObjectUtils2.equal(value, thatObject.value)
                && ObjectUtils2.equal(geometry, thatObject.geometry);
    }

    @Override
    public int hashCode() {
        return ObjectUtils2.hash(value, geometry);
    }

    @Override
    public String toString() {
        return "Entry [value=" + value + ", geometry=" + geometry + "]";
    }
}
