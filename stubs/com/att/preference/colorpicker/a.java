// Stand-in for com.att.preference.colorpicker (minified class `a`): the colour picker dialog the
// code opens with k(context, colour, listener, withAlpha). Sliders for red, green, blue (and
// alpha when asked) with a preview; OK gives listener.a(colour), Cancel listener.b().
package com.att.preference.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class a {

	/** Listener of the picker: a(colour) on OK, b() on cancel. */
	public interface a_2 {
		void a(int color);

		void b();
	}

	public a() {
	}

	/** Shows the picker starting at colour (null: white). */
	public void k(Context context, Integer color, final a_2 listener, boolean withAlpha) {
		final int start = color != null ? color : Color.WHITE;
		final int[] argb = {withAlpha ? Color.alpha(start) : 255, Color.red(start), Color.green(start), Color.blue(start)};
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad, pad, 0);
		final View preview = new View(context);
		preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));
		final TextView code = new TextView(context);
		content.addView(preview);
		content.addView(code);
		final Runnable refresh = () -> {
			int c = Color.argb(argb[0], argb[1], argb[2], argb[3]);
			preview.setBackgroundColor(c);
			code.setText(String.format(Locale.US, "#%08X", c));
		};
		String[] names = {"A", "R", "G", "B"};
		for (int i = withAlpha ? 0 : 1; i < 4; i++) {
			final int channel = i;
			TextView label = new TextView(context);
			label.setText(names[i]);
			content.addView(label);
			SeekBar bar = new SeekBar(context);
			bar.setMax(255);
			bar.setProgress(argb[i]);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					argb[channel] = progress;
					refresh.run();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			content.addView(bar);
		}
		refresh.run();
		new AlertDialog.Builder(context)
				.setView(content)
				.setPositiveButton(android.R.string.ok, (d, w) -> listener.a(Color.argb(argb[0], argb[1], argb[2], argb[3])))
				.setNegativeButton(android.R.string.cancel, (d, w) -> listener.b())
				.setOnCancelListener(d -> listener.b())
				.show();
	}
}
