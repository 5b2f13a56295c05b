package unnamed;

/**
 * An object that stands for "nothing" (NullHelper.NO_OP).
 */
public interface NullObject {
}
