/*
 * Finds the smallest and largest x over all data sets. Each call recomputes every set's bounds and
 * skips sets without entries.
 */
package unnamed;

import java.util.List;

/**
 * Line chart data: its x range spans every data set.
 */
public class LineData extends ChartData {

    public LineData() {
        super();
    }

    public LineData(List<ChartMarker> dataSets) {
        super(dataSets);
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (ChartMarker set : dataSets) {
            set.calcMinMax();
            if (!set.entries.isEmpty() && set.xMin < min) min = set.xMin;
        }
        // If the sentinel is untouched, no set had entries (or the list is empty), so 0 is
        // returned.
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (ChartMarker set : dataSets) {
            set.calcMinMax();
            if (!set.entries.isEmpty() && set.xMax > max) max = set.xMax;
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }
}
