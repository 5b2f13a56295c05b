/*
 * Collection of ElementGeometry members that deep-copies each member on duplicate and refuses
 * buffer-distance tests against other classes.
 */
package unnamed;

import org.locationtech.jts.geom.GeometryFactory;

public class PolygonCollection extends GeometryCollectionBase {
    public PolygonCollection(ElementGeometry[] polygons,
                             GeometryFactory factory) {
        super(polygons, factory);
    }

    @Override
    public int getDimension() {
        return 1;
    }

    @Override
    public PolygonCollection duplicate() {
        ElementGeometry[] polygons = new ElementGeometry[this.geometries.length];
        for (int i = 0; i < polygons.length; i++) {
            // Each member's copy() result is cast back to ElementGeometry; the factory is shared
            // with the copy rather than copied.
            polygons[i] = (ElementGeometry) this.geometries[i].copy();
        }
        return new PolygonCollection(polygons, factory);
    }

    @Override
    public boolean isWithinBuffer(GeometryBase other, double distance) {
        // An object of another class is never reported as within distance, whatever its geometry.
        if (!isSameClass(other))
            return false;
        return super.isWithinBuffer(other, distance);
    }

}
