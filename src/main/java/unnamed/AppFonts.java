package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dashboard's look and content: its typefaces and cell size, the order and colours of its
 * items (stored in the dashboard preferences), and the building of its widgets. currentTime()
 * is a stamp that changes whenever the setup changes, so screens rebuild their dashboard.
 */
public class AppFonts {

	public enum LayoutMode {
		ANTIGUO, NUEVO
	}

	private static final String KEY_ORDER = "dash_order";
	private static final String KEY_COLORS = "dash_colors";

	public static Typeface typeface = Typeface.DEFAULT;
	public static Typeface titleTypeface = Typeface.DEFAULT_BOLD;
	public static float cellWidth = 100f;
	public static float cellHeight = 100f;
	private static long stamp = System.currentTimeMillis();

	public AppFonts() {
	}

	private static SharedPreferences prefs() {
		return PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
	}

	public static synchronized long currentTime() {
		return stamp;
	}

	/** Marks the setup changed. */
	public static synchronized void applyChanges() {
		stamp = Math.max(stamp + 1, System.currentTimeMillis());
	}

	/** The dashboard items in their order: the saved order, then any item not in it. */
	public static DataRegistry.DataKeys[] getItems() {
		List<DataRegistry.DataKeys> list = new ArrayList<>();
		String saved = prefs().getString(KEY_ORDER, "");
		for (String name : saved.split(",")) {
			if (name.isEmpty()) continue;
			try {
				DataRegistry.DataKeys k = DataRegistry.DataKeys.valueOf(name);
				if (!list.contains(k)) list.add(k);
			} catch (IllegalArgumentException ignored) {
			}
		}
		for (DataRegistry.DataKeys k : DataRegistry.DataKeys.values()) {
			if (k != DataRegistry.DataKeys.NULO && !list.contains(k)) list.add(k);
		}
		return list.toArray(new DataRegistry.DataKeys[0]);
	}

	public static void saveOrder(List<DataRegistry.DataKeys> items) {
		StringBuilder sb = new StringBuilder();
		for (DataRegistry.DataKeys k : items) {
			if (sb.length() > 0) sb.append(',');
			sb.append(k.name());
		}
		prefs().edit().putString(KEY_ORDER, sb.toString()).apply();
	}

	/** Background colours set per item ("NAME:colour" pairs in the preferences). */
	public static Map<DataRegistry.DataKeys, Integer> getColors() {
		Map<DataRegistry.DataKeys, Integer> colors = new HashMap<>();
		String saved = prefs().getString(KEY_COLORS, "");
		for (String pair : saved.split(",")) {
			int sep = pair.indexOf(':');
			if (sep <= 0) continue;
			try {
				colors.put(DataRegistry.DataKeys.valueOf(pair.substring(0, sep)), Integer.parseInt(pair.substring(sep + 1)));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return colors;
	}

	public static void saveColors(Map<DataRegistry.DataKeys, Integer> colors) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<DataRegistry.DataKeys, Integer> e : colors.entrySet()) {
			if (e.getValue() == null) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(e.getKey().name()).append(':').append(e.getValue());
		}
		prefs().edit().putString(KEY_COLORS, sb.toString()).apply();
	}

	/** Detaches old widgets from the data registry. */
	public static void recycle(List widgets) {
		if (widgets == null) return;
		DataRegistry registry = Aplicacion.instance.broadcaster;
		for (Object w : widgets) {
			if (!(w instanceof DataRegistry.MetricListener)) continue;
			for (DataRegistry.DataKeys k : DataRegistry.DataKeys.values()) {
				registry.unregister((DataRegistry.MetricListener) w, k.id);
			}
		}
	}

	/**
	 * Builds one widget per item shown (its visibility preference on), in the dashboard order,
	 * on cells sized to fit the width (4 a row in the new layout, 3 in the old one). The views go
	 * into views; the widgets are returned.
	 */
	public ArrayList buildWidgets(Activity activity, List views, int width, long time, LayoutMode mode, Object unused) {
		ArrayList widgets = new ArrayList();
		SharedPreferences p = prefs();
		int columns = mode == LayoutMode.NUEVO ? 4 : 3;
		cellWidth = width / (float) columns;
		cellHeight = activity.getResources().getDimension(mode == LayoutMode.NUEVO ? R.dimen.dash_new_alto : R.dimen.dash_alto);
		Map<DataRegistry.DataKeys, Integer> colors = getColors();
		int textColor = Aplicacion.instance.config.zIndex != 0 ? Aplicacion.instance.config.zIndex : 0xFFFFFFFF;
		int layout = mode == LayoutMode.NUEVO ? R.layout.dash_comp_new : R.layout.dash_comp_new2;
		for (DataRegistry.DataKeys key : getItems()) {
			if (!p.getBoolean(key.key, key.defaultValue)) continue;
			Integer bg = colors.get(key);
			DashTextComponent c = new DashTextComponent(activity, key, layout, 1f, 1f, 0, textColor, bg != null ? bg : 0);
			View v = c.getView();
			views.add(v);
			widgets.add(c);
		}
		return widgets;
	}
}
