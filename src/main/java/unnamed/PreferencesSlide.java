/*
 * Builds the settings page of the first-run pages: a scrollable page from SlideViews with a fixed
 * title and text, plus a button created in code. Each press of the button starts
 * ActivityPreferencesXML2 from this fragment's context. newInstance sets no arguments, so the page
 * is always the same.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Settings" of the first-run configurator.
 */
public class PreferencesSlide extends Fragment {

    public static PreferencesSlide newInstance() {
        return new PreferencesSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "Settings", "All options are in the settings screen.");
        android.widget.Button b = new android.widget.Button(getContext());
        b.setText("Settings");
        b.setOnClickListener(v -> startActivity(new android.content.Intent(getContext(), com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2.class)));
        page.addView(b);
        return SlideViews.scroll(page);
    }
}
