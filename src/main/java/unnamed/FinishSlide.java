/*
 * Final configurator page: a fragment whose view is a titled page with a short text, wrapped by
 * SlideViews.scroll.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Done" of the first-run configurator.
 */
public class FinishSlide extends Fragment {

    /**
     * Takes no arguments, so the fragment carries no Bundle.
     */
    public static FinishSlide newInstance() {
        return new FinishSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = SlideViews.page(requireContext(), "Done", "The app is ready.");
        
        return SlideViews.scroll(page);
    }
}
