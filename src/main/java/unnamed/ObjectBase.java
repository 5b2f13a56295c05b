package unnamed;

/**
 * The common base type of the holders built on it (BaseHolder).
 */
public abstract class ObjectBase {
    public ObjectBase() {
    }
}
