package unnamed;

import com.github.mikephil.charting.data.Entry;

/**
 * Told when the user touches a chart value, or touches where there is none.
 */
public interface ChartValueSelectedListener {
    void onValueSelected(Entry entry, Highlight highlight);

    void onNothingSelected();
}
