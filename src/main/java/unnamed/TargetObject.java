package unnamed;

/**
 * The object a TargetHolder refers to.
 */
public class TargetObject {
}
