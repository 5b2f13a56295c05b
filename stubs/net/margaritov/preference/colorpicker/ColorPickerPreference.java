// Stand-in for net.margaritov.preference.colorpicker (android-ColorPickerPreference, the
// android.preference flavour of com.att.preference.colorpicker): an int colour preference for a
// PreferenceActivity; a click opens the same picker and stores the colour picked.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.att.preference.colorpicker.a;

public class ColorPickerPreference extends Preference {

	private int value;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Only a decimal default parses here; a colour such as "#ff0000" gives 0. The library
		// reads the value as a colour and falls back to opaque black.
		String s = a.getString(index);
		try {
			return s != null ? Integer.parseInt(s) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		value = restorePersistedValue ? getPersistedInt(value) : (defaultValue instanceof Integer ? (Integer) defaultValue : 0);
		if (!restorePersistedValue) persistInt(value);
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
		return com.att.preference.colorpicker.ColorPickerPreference.convertToARGB(color);
	}
}
