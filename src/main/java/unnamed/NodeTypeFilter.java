/*
 * Stateless shared predicate that accepts a NodeKind only when it equals NODE; null is rejected.
 */
package unnamed;

public final class NodeTypeFilter implements NodeKindPredicate {
    public static final NodeTypeFilter INSTANCE = new NodeTypeFilter();

    @Override
    public boolean accepts(NodeKind executable) {
        return executable == NodeKind.NODE;
    }
}
