package unnamed;

/**
 * One row of a geomagnetic coefficient table: degree n, order m, the Gauss coefficients g and h
 * (nT) at the table epoch and their yearly change.
 */
public class CoefficientEntry {
    public final int degree;
    public final int order;
    public final double gCoef;
    public final double hCoef;
    public final double gDot;
    public final double hDot;

    public CoefficientEntry(int degree, int order, double gCoef, double hCoef, double gDot, double hDot) {
        this.degree = degree;
        this.order = order;
        this.gCoef = gCoef;
        this.hCoef = hCoef;
        this.gDot = gDot;
        this.hDot = hDot;
    }
}
