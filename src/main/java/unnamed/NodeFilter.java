package unnamed;

/**
 * Decides which parent nodes and elements of a document are read.
 */
public interface NodeFilter {
    boolean acceptParent(FilterNode parent);

    boolean acceptElement(FilterElement element);
}
