package unnamed;

/**
 * The geomagnetic field at a point: declination and inclination (degrees), total and horizontal
 * intensity and the north, east and down components (nT), the point, the grid variation (degrees)
 * and the model epoch.
 */
public class FieldResult {
    public final double declination;
    public final double inclination;
    public final double totalIntensity;
    public final double horizontalIntensity;
    public final double north;
    public final double east;
    public final double down;
    public final double latitude;
    public final double longitude;
    public final double gridVariation;
    public final double epoch;

    public FieldResult(double declination, double inclination, double totalIntensity, double horizontalIntensity,
                       double north, double east, double down, double latitude, double longitude, double gridVariation, double epoch) {
        this.declination = declination;
        this.inclination = inclination;
        this.totalIntensity = totalIntensity;
        this.horizontalIntensity = horizontalIntensity;
        this.north = north;
        this.east = east;
        this.down = down;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gridVariation = gridVariation;
        this.epoch = epoch;
    }
}
