/*
 * Interface extending ValueSource with a value and its Geometry type.
 */
package unnamed;

public interface ValueHolder extends ValueSource {
    Geometry getValueType();
    Object value();

}
