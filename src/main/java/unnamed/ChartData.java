package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a chart, in drawing order.
 */
public class ChartData {
    public List<ChartMarker> dataSets;

    public ChartData() {
        this(new ArrayList<>());
    }

    public ChartData(List<ChartMarker> dataSets) {
        this.dataSets = dataSets;
    }

    public void addDataSet(ChartMarker set) {
        dataSets.add(set);
    }

    /**
     * The first set with that label, or null.
     */
    public ChartMarker getDataSetByLabel(String label, boolean ignoreCase) {
        for (ChartMarker set : dataSets) {
            if (set.label == null) continue;
            if (ignoreCase ? set.label.equalsIgnoreCase(label) : set.label.equals(label)) return set;
        }
        return null;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public List<ChartMarker> getDataSets() {
        return dataSets;
    }

    public float getMaxY() {
        float max = -Float.MAX_VALUE;
        for (ChartMarker set : dataSets) {
            set.calcMinMax();
            if (!set.entries.isEmpty() && set.yMax > max) max = set.yMax;
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    public float getMinY() {
        float min = Float.MAX_VALUE;
        for (ChartMarker set : dataSets) {
            set.calcMinMax();
            if (!set.entries.isEmpty() && set.yMin < min) min = set.yMin;
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }
}
