// Stand-in for com.att.preference.colorpicker (ColorPickerPreference): an int colour preference;
// a click opens the picker of class `a` and stores the colour picked.
package com.att.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.util.Locale;

/**
 * Persists an int colour with a "#AARRGGBB" summary; the default is parsed from the attribute (0
 * if unparsable), and a click opens picker a to store colours the change listener accepts.
 */
public class ColorPickerPreference extends Preference {

	private int value;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String s = a.getString(index);
		try {
			return s != null ? Integer.parseInt(s) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		value = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : 0);
		setSummary(convertToARGB(value));
	}

	@Override
	protected void onClick() {
		new a().k(getContext(), value, new a.a_2() {
			@Override
			public void a(int color) {
				if (!callChangeListener(color)) return;
				value = color;
				persistInt(color);
				setSummary(convertToARGB(color));
			}

			@Override
			public void b() {
			}
		}, true);
	}

	/** "#AARRGGBB". */
	public static String convertToARGB(int color) {
		return String.format(Locale.US, "#%08X", color);
	}
}
