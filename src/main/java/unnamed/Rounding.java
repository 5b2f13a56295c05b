package unnamed;

/**
 * Converts a slope between the units the user can choose: 0 degrees, 1 percent, 2 mils (6400 to
 * the circle).
 */
public abstract class Rounding {

    public static double convert(int fromUnit, int toUnit, double value) {
        if (fromUnit == toUnit) return value;
        double degrees;
        switch (fromUnit) {
            case 1:
                degrees = Math.toDegrees(Math.atan(value / 100.0));
                break;
            case 2:
                degrees = value / 17.777777778;
                break;
            default:
                degrees = value;
                break;
        }
        switch (toUnit) {
            case 1:
                return Math.tan(Math.toRadians(degrees)) * 100.0;
            case 2:
                return degrees * 17.777777778;
            default:
                return degrees;
        }
    }

    /**
     * As convert, rounded to one decimal.
     */
    public static double round(int fromUnit, int toUnit, double value) {
        return Math.round(convert(fromUnit, toUnit, value) * 10.0) / 10.0;
    }
}
