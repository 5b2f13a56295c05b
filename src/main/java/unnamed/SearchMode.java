package unnamed;

/**
 * How the POI search area is given: a centre and radius, or a bounding box.
 */
public enum SearchMode {
    POINT_RADIUS, BOUNDING_BOX
}
