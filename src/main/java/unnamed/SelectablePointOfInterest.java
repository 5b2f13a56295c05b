/*
 * Pairs a PointOfInterest with a mutable selection flag. Equality and hashing use both, so two
 * wrappers of the same point differ when their flags differ.
 */
package unnamed;

import com.obdera.oruxmaps.data.overpass.PointOfInterest;

import java.util.Objects;

public final class SelectablePointOfInterest {
    public final PointOfInterest poi;
    /**
     * Changing this flag changes equals and hashCode, so an instance kept in a hash-based
     * collection must be removed before it is toggled.
     */
    public boolean isSelected;

    public SelectablePointOfInterest(PointOfInterest poi, boolean isSelected) {
        this.poi = poi;
        this.isSelected = isSelected;
    }

    public final PointOfInterest getPoi() {
        return this.poi;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    public final void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SelectablePointOfInterest)) {
            return false;
        }
        SelectablePointOfInterest selectablePointOfInterest = (SelectablePointOfInterest) obj;
        return Objects.equals(this.poi, selectablePointOfInterest.poi) && this.isSelected == selectablePointOfInterest.isSelected;
    }

    @Override
    public int hashCode() {
        // Unlike equals, which tolerates a null poi, this needs a non-null poi.
        return (this.poi.hashCode() * 31) + Boolean.hashCode(this.isSelected);
    }

    @Override
    public String toString() {
        return "SelectablePointOfInterest(poi=" + this.poi + ", isSelected=" + this.isSelected + ')';
    }
}
