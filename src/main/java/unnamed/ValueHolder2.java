/*
 * Declares an abstract integer value with a getter and a setter.
 */
package unnamed;

public abstract class ValueHolder2 {
    public abstract int getValue();

    public abstract void setValue(int value);
}
