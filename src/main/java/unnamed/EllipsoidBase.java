package unnamed;

/**
 * An ellipsoid of revolution given by its semi-major axis (metres) and flattening; the
 * semi-minor axis is a(1 - f). flatteningDefinitive tells whether the flattening (rather than the
 * minor axis) is the defining value.
 */
public class EllipsoidBase {
    public final double semiMajorAxis;
    public final double flatteningValue;
    public final boolean flatteningDefinitive;

    public EllipsoidBase(double semiMajorAxis, double flattening) {
        this(semiMajorAxis, flattening, true);
    }

    public EllipsoidBase(double semiMajorAxis, double flattening, boolean flatteningDefinitive) {
        this.semiMajorAxis = semiMajorAxis;
        this.flatteningValue = flattening;
        this.flatteningDefinitive = flatteningDefinitive;
    }

    public double getSemiMajorAxis() {
        return semiMajorAxis;
    }

    public double getSemiMinorAxis() {
        return semiMajorAxis * (1.0 - flatteningValue);
    }

    public double getFlattening() {
        return flatteningValue;
    }

    @Override
    public String toString() {
        return "a=" + semiMajorAxis + ", f=" + flatteningValue;
    }
}
