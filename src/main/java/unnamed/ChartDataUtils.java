package unnamed;

public class ChartDataUtils {
}
