package unnamed;

/**
 * Decides whether a node kind is accepted.
 */
public interface NodeKindPredicate {
    boolean accepts(NodeKind kind);
}
