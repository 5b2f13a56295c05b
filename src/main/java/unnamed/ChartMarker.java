package unnamed;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of chart entries with its visibility: the base of every data set of the app's
 * charts. Its x position is its first entry's x (the position cursor has all its entries at the
 * same x).
 */
public class ChartMarker implements XYMarker {
    public List<Entry> entries;
    public String label;
    public boolean visible = true;
    public boolean graphEnabled = true;
    public boolean labelsVisible = true;
    public float xMin, xMax, yMin, yMax;

    public ChartMarker(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (Entry e : entries) {
            if (e.x < xMin) xMin = e.x;
            if (e.x > xMax) xMax = e.x;
            if (e.y < yMin) yMin = e.y;
            if (e.y > yMax) yMax = e.y;
        }
    }

    @Override
    public float getXPosition() {
        return entries.isEmpty() ? 0f : entries.get(0).x;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isGraphEnabled() {
        return graphEnabled;
    }

    public void setGraphEnabled(boolean graphEnabled) {
        this.graphEnabled = graphEnabled;
    }

    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    public void setLabelsVisible(boolean labelsVisible) {
        this.labelsVisible = labelsVisible;
    }
}
