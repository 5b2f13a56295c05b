/*
 * Builds the GPS page of the first-run setup from SlideViews helpers: a titled page holding two
 * check boxes, for the keys "high_gps" and "fuse_gps", wrapped in a scroll view.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "GPS" of the first-run configurator.
 */
public class GpsSlide extends Fragment {

    public static GpsSlide newInstance() {
        return new GpsSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "GPS", null);
        SlideViews.check(page, "high_gps", false, "High accuracy GPS");
        SlideViews.check(page, "fuse_gps", false, "Fused location");
        return SlideViews.scroll(page);
    }
}
