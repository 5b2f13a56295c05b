package unnamed

import com.obdera.oruxmaps.data.overpass.PointOfInterest

/**
 * Comparator to sort points of interest by distance.
 */
class SearchDistanceComparator : Comparator<PointOfInterest> {
    /**
     * compareValues sorts null distances before any non-null value.
     */
    override fun compare(o1: PointOfInterest, o2: PointOfInterest): Int {
        return compareValues(o1.distance, o2.distance)
    }
}
