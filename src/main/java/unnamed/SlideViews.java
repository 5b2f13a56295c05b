/*
 * Builds configurator pages in code. page makes a padded vertical layout with a bold title and
 * optional text, and scroll wraps that layout so long content can scroll. radio and check add
 * controls that take their starting state from PreferenceStore.getPreferences() and write every
 * change back at once with apply.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds the pages of the configurators (ActivityConfigurator, ActivityUIConfigurator): a title,
 * a text and controls that write the settings straight to the current profile's preferences.
 */
public final class SlideViews {

    private SlideViews() {
    }

    public static LinearLayout page(Context context, String title, String text) {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0 this gives 48 px on each side.
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        l.setPadding(pad, pad, pad, pad);
        TextView t = new TextView(context);
        t.setText(title);
        t.setTextSize(22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        l.addView(t);
        if (text != null) {
            TextView d = new TextView(context);
            d.setText(text);
            d.setTextSize(16);
            l.addView(d);
        }
        return l;
    }

    public static View scroll(LinearLayout page) {
        // A ScrollView holds a single child, so the page must not already have a parent.
        ScrollView s = new ScrollView(page.getContext());
        s.addView(page);
        return s;
    }

    /** One radio button per value; the stored string value of key is checked. */
    public static void radio(LinearLayout page, String key, String def, String[] values, String[] labels) {
        final SharedPreferences prefs = PreferenceStore.getPreferences();
        String current = prefs.getString(key, def);
        RadioGroup g = new RadioGroup(page.getContext());
        for (int i = 0; i < values.length; i++) {
            RadioButton b = new RadioButton(page.getContext());
            // A RadioGroup tracks its checked button by id, so each button needs a unique id for
            // the group to uncheck the others.
            b.setId(View.generateViewId());
            b.setText(labels[i]);
            final String v = values[i];
            // The state is set before the listener is attached, so building the page writes
            // nothing. If the stored value matches no entry, no button starts checked. labels must
            // be at least as long as values.
            b.setChecked(v.equals(current));
            b.setOnCheckedChangeListener((btn, checked) -> {
                if (checked) prefs.edit().putString(key, v).apply();
            });
            g.addView(b);
        }
        page.addView(g);
    }

    public static void check(LinearLayout page, String key, boolean def, String label) {
        final SharedPreferences prefs = PreferenceStore.getPreferences();
        CheckBox cb = new CheckBox(page.getContext());
        cb.setText(label);
        cb.setChecked(prefs.getBoolean(key, def));
        cb.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean(key, checked).apply());
        page.addView(cb);
    }
}
