package unnamed;

/**
 * The kinds of node NodeTypeFilter tells apart.
 */
public enum NodeKind {
    NODE
}
