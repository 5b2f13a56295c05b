// Stand-in for com.att.preference.colorpicker (ColorPickerDialog): the same picker as class `a`,
// with a single onColorChanged callback.
package com.att.preference.colorpicker;

import android.app.Activity;

public class ColorPickerDialog {

	public interface OnColorChangedListener {
		void onColorChanged(int color);

		/** The picker was closed without choosing. */
		default void onCancel() {
		}
	}

	public void show(Activity activity, int color, final OnColorChangedListener listener, boolean withAlpha) {
		new a().k(activity, color, new a.a_2() {
			@Override
			public void a(int c) {
				listener.onColorChanged(c);
			}

			@Override
			public void b() {
				listener.onCancel();
			}
		}, withAlpha);
	}
}
