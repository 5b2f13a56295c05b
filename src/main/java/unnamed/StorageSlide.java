/*
 * A page of the first-run configurator that shows the folder where the app keeps its data, inside
 * a scrolling view.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Storage" of the first-run configurator.
 */
public class StorageSlide extends Fragment {

    public static StorageSlide newInstance() {
        return new StorageSlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The directory is read once, when the view is created, so a later change of the app
        // directory shows only after the view is built again.
        LinearLayout page = SlideViews.page(requireContext(), "Storage", "The app keeps maps, tracks and other data in: " + com.obdera.oruxmaps.Aplicacion.instance.getAppDirectory());
        
        return SlideViews.scroll(page);
    }
}
