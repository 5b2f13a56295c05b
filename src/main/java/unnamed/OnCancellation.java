/*
 * A Function subtype declaring one invoke method from Object to Object.
 */
package unnamed;

public interface OnCancellation extends Function {

    Object invoke(Object arg);
}
