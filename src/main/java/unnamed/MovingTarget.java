/*
 * Holds a bearing in degrees and a speed in knots. describe converts the speed to mph, while
 * toString prints the stored knots unchanged.
 */
package unnamed;

import java.io.Serializable;

public class MovingTarget extends DataExtension implements Serializable {
    public int bearing;
    public int speed;

    @Override
    public String describe() {
        return "Moving " + UnitConverter.knotsToMph(this.speed) + " mph @ " + this.bearing + " deg";
    }

    public int getBearing() {
        return this.bearing;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "Moving " + this.speed + " kts @ " + this.bearing + " deg";
    }
}
