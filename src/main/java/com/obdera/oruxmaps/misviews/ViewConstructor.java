/*
 * Creates the views of one list row in code: a vertical layout with the name and distance, an
 * optional description, and a horizontal strip of image buttons. Listeners l0 to l5 pair by
 * position with the six icons iconos returns for the mode.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmapsbeta.R;

/**
 * Builds the row of a waypoint list: name, description and distance, then one button per given
 * listener (a null listener gives no button). Every button's tag is the waypoint.
 */
public class ViewConstructor {

	/** Icons of the six buttons for each list mode (-1 old track, 1 track, 2 and 3 route). */
	private static int[] iconos(int modo) {
		switch (modo) {
		case -1:
			return new int[] { R.drawable.botones_ko, R.drawable.botones_ok, R.drawable.botones_navegacion_wpt,
					R.drawable.botones_navigator, R.drawable.botones_ok, R.drawable.botones_geocaches };
		case 1:
			return new int[] { R.drawable.botones_mover_a, R.drawable.botones_papelera, R.drawable.botones_edit,
					R.drawable.botones_navigator, R.drawable.botones_navegacion_wpt, R.drawable.botones_geocaches };
		// Any mode other than -1 and 1 gets this set, not only 2 and 3.
		default:
			return new int[] { R.drawable.botones_mover_a, R.drawable.botones_navegacion_wpt, R.drawable.botones_papelera,
					R.drawable.botones_navigator, R.drawable.botones_ok, R.drawable.botones_geocaches };
		}
	}

	public View dameViewWpt(Context ctx, PuntoInteresMapa p, int modo, String distancia,
			View.OnClickListener l0, View.OnClickListener l1, View.OnClickListener l2,
			View.OnClickListener l3, View.OnClickListener l4, View.OnClickListener l5) {
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(4, 8, 4, 8);
		TextView nombre = new TextView(ctx);
		nombre.setText(p.nombre + "  (" + distancia + ")");
		ll.addView(nombre);
		// A null or empty description adds no line, leaving the row with just the name and the
		// button strip.
		if (p.descripcion != null && p.descripcion.length() > 0) {
			TextView descr = new TextView(ctx);
			descr.setText(p.descripcion);
			ll.addView(descr);
		}
		LinearLayout botones = new LinearLayout(ctx);
		botones.setOrientation(LinearLayout.HORIZONTAL);
		View.OnClickListener[] ls = { l0, l1, l2, l3, l4, l5 };
		int[] iconos = iconos(modo);
		// Skipping a null listener keeps index i tied to iconos[i]: in mode 1 with l1 null, the
		// botones_papelera button is left out and l2 still gets botones_edit.
		for (int i = 0; i < ls.length; i++) {
			if (ls[i] == null)
				continue;
			ImageButton b = new ImageButton(ctx);
			b.setImageResource(iconos[i]);
			// With the waypoint as tag, one listener can serve many rows by reading the clicked
			// view's tag.
			b.setTag(p);
			b.setOnClickListener(ls[i]);
			botones.addView(b);
		}
		ll.addView(botones);
		return ll;
	}
}
