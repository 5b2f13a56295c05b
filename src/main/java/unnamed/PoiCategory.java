package unnamed;

import java.util.Collection;

/**
 * A node of the POI category tree.
 */
public interface PoiCategory {
    int getDepth();

    String getTitle();

    PoiCategory getParent();

    void setParent(PoiCategory parent);

    /** Direct children. */
    Collection getChildren();

    /** All categories below this one. */
    Collection getDescendants();
}
