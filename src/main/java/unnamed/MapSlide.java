/*
 * First-run page that shows a fixed title and explanation inside a scroll view.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Maps" of the first-run configurator.
 */
public class MapSlide extends Fragment {

    public static MapSlide newInstance() {
        return new MapSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page layout comes from SlideViews and is wrapped so that long text can scroll.
        LinearLayout page = SlideViews.page(requireContext(), "Maps", "Online maps are downloaded as you move; offline maps can be copied to the maps folder.");
        
        return SlideViews.scroll(page);
    }
}
