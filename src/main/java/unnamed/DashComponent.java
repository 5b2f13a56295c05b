package unnamed;

import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

/**
 * A cell of the dashboard showing one value of the data registry: it is told each time the value
 * of its key changes.
 */
public abstract class DashComponent implements DataRegistry.MetricListener {
	public final Aplicacion app = Aplicacion.instance;
	public final DataRegistry.DataKeys dataKey;
	public int backgroundColor;
	/** Text colour shown when the value brings none. */
	public int textColor;
	public TextView valueView;
	/** Told of a long press on the cell while the dashboard is unlocked (to edit it). */
	public View.OnLongClickListener longClickListener;

	public DashComponent(DataRegistry.DataKeys key) {
		this.dataKey = key;
	}

	public abstract View getView();

	/** Shows field, or the registry's current field of the key when field is null. */
	public abstract void updateFromModel(DataRegistry.DataField field);

	@Override
	public void onMetricUpdate(DataRegistry.DataField field) {
		updateFromModel(field);
	}

	/**
	 * Pads the cell (paddingMode steps of 2 dp) and shows the current value of key. A compact
	 * cell keeps its value on one line.
	 */
	public void configureView(DataRegistry.DataKeys key, TextView valueView, View root, int paddingMode, boolean compact) {
		int pad = (int) (2 * paddingMode * root.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		valueView.setSingleLine(compact);
		updateFromModel(app.broadcaster.getField(key));
	}
}
