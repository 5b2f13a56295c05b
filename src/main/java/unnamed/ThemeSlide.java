/*
 * Builds the theme page of the first-run setup as a scrollable layout. It holds one radio group
 * bound to the app_theme setting, offering Dark, Light and System as 1, 2 and 3, with 3 passed as
 * its default.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Theme" of the first-run configurator.
 */
public class ThemeSlide extends Fragment {

    public static ThemeSlide newInstance() {
        return new ThemeSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "Theme", null);
        SlideViews.radio(page, "app_theme", "3", new String[]{"1", "2", "3"}, new String[]{"Dark", "Light", "System"});
        return SlideViews.scroll(page);
    }
}
