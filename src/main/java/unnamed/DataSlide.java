/*
 * Builds the Units page of the first-run configurator from SlideViews helpers. It holds two radio
 * groups: units_dist (km, mi or NM, default km) and units_alt (m or ft, default m), each with
 * matching labels, inside a scroll container.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Units" of the first-run configurator.
 */
public class DataSlide extends Fragment {

    public static DataSlide newInstance() {
        return new DataSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "Units", null);
        SlideViews.radio(page, "units_dist", "km", new String[]{"km", "mi", "NM"}, new String[]{"Kilometres", "Miles", "Nautical miles"});
        SlideViews.radio(page, "units_alt", "m", new String[]{"m", "ft"}, new String[]{"Metres", "Feet"});
        return SlideViews.scroll(page);
    }
}
