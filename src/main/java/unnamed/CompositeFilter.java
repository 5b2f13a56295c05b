/*
 * Node filter that picks a delegate by filter spec version and forwards both checks to it. Only
 * V1_0 gets a delegate; with any other version the delegate is null, and every parent and element
 * is accepted.
 */
package unnamed;

public class CompositeFilter implements NodeFilter {

    public final NodeFilter delegate;

    public CompositeFilter(FilterSpec.Version version) {
        switch (version) {
            case V1_0:
                this.delegate = new VersionOneFilter();
                break;
            default:
                this.delegate = null;
        }
    }

    @Override
    public boolean acceptParent(FilterNode parent) {
        if (delegate == null) {
            return true;
        }
        return delegate.acceptParent(parent);
    }

    @Override
    public boolean acceptElement(FilterElement element) {
        if (delegate == null) {
            return true;
        }
        return delegate.acceptElement(element);
    }
}
