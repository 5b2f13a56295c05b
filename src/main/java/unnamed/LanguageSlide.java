/*
 * Builds a scrolling page with one radio group under "app_locale". "--" is the value passed first.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Language" of the first-run configurator.
 */
public class LanguageSlide extends Fragment {

    public static LanguageSlide newInstance() {
        return new LanguageSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "Language", null);
        // The value and label arrays pair by position: "--" shows as "System", "en" as "English",
        // and so on. They must keep the same length and order.
        SlideViews.radio(page, "app_locale", "--", new String[]{"--", "en", "es", "de", "fr", "it", "pt"}, new String[]{"System", "English", "Español", "Deutsch", "Français", "Italiano", "Português"});
        return SlideViews.scroll(page);
    }
}
