/*
 * Builds the first page of the first-run assistant: a titled page of fixed text wrapped by
 * SlideViews.scroll, with no input or state.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Welcome" of the first-run configurator.
 */
public class WelcomeSlide extends Fragment {

    /**
     * Takes no arguments, so the fragment needs no Bundle when the system recreates it.
     */
    public static WelcomeSlide newInstance() {
        return new WelcomeSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "Welcome", "This assistant sets up the app in a few steps. You can change everything later in the settings.");
        
        return SlideViews.scroll(page);
    }
}
