package unnamed;

/**
 * Current battery level in percent (0 when unknown).
 */
public final class BatteryMonitor {

    private BatteryMonitor() {
    }

    public static double getLevel() {
        return new BatteryStatus().getLevel();
    }

    public static double level() {
        return getLevel();
    }
}
