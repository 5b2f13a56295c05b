package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/**
 * Shows chart data in a dialog; a touched value is handed to the listener.
 */
public final class ChartDialog {

    public interface EntryListener {
        void onEntrySelected(Entry entry);
    }

    private ChartDialog() {
    }

    /**
     * The chart gets the data with the app's chart style on the configured background; wpRange and
     * typeId tell which track part and series the data holds (kept as the chart's tag).
     */
    public static void show(Activity activity, LineChart chart, ChartData data, int wpRange, int typeId, EntryListener listener) {
        if (activity == null || activity.isFinishing()) return;
        chart.setTag(new int[]{wpRange, typeId});
        chart.setBackgroundColor(Aplicacion.instance.config.activeIndex);
        ChartUtils.applyChartStyle(data, chart, Aplicacion.instance.config.activeIndex, false,
                new ChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry entry, Highlight highlight) {
                        if (listener != null) listener.onEntrySelected(entry);
                    }

                    @Override
                    public void onNothingSelected() {
                    }
                }, null, 10f);
        FrameLayout holder = new FrameLayout(activity);
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
        holder.addView(chart, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        new AlertDialog.Builder(activity)
                .setView(holder)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
