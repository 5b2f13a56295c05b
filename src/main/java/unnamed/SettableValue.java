package unnamed;

/**
 * A value holder whose value can be set.
 */
public interface SettableValue extends py6, o03, p03 {

    /**
     * @param newValue New value for the object.
     */
    void setValue(Object newValue);
}
