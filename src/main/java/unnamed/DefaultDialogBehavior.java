/*
 * Empty subclass that takes on all behavior of TransformHost unchanged.
 */
package unnamed;

public class DefaultDialogBehavior extends TransformHost {
}
