package unnamed;

/**
 * Null checks of required values (throw NullPointerException).
 */
public class ChartDataUtils {

    public static void checkData(Object data) {
        if (data == null) throw new NullPointerException("chart data is null");
    }

    public static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException("value is null");
    }

    public static void validate(Object parsed) {
        if (parsed == null) throw new NullPointerException("nothing parsed");
    }
}
