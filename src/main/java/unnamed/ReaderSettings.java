package unnamed;

/**
 * Limits for reading shapefile records: the largest number of points a polygon may have.
 */
public class ReaderSettings {

    private final int maxPoints;
    private final boolean pointLimitDisabled;

    public ReaderSettings(int maxPoints, boolean pointLimitDisabled) {
        this.maxPoints = maxPoints;
        this.pointLimitDisabled = pointLimitDisabled;
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    public boolean isPointLimitDisabled() {
        return pointLimitDisabled;
    }
}
