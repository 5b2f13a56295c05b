/*
 * Builds the first-run page on offline use: a scrolling page holding one check box keyed
 * "map_wifi", given true and the Wi-Fi-only download label.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Offline use" of the first-run configurator.
 */
public class OfflineSlide extends Fragment {

    public static OfflineSlide newInstance() {
        return new OfflineSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "Offline use", null);
        SlideViews.check(page, "map_wifi", true, "Download maps on Wi-Fi only");
        return SlideViews.scroll(page);
    }
}
