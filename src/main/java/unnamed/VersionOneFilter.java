package unnamed;

/**
 * The filter for version 1.0 documents: every parent and element is read.
 */
public class VersionOneFilter implements NodeFilter {
    public VersionOneFilter() {
    }

    @Override
    public boolean acceptParent(FilterNode parent) {
        return true;
    }

    @Override
    public boolean acceptElement(FilterElement element) {
        return true;
    }
}
