package unnamed;

/** The data a model wrapper carries. */
public interface EntityData {
}
