package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page "Permissions" of the first-run configurator: why the app asks for each permission.
 */
public class PermissionsSlide extends Fragment {

    /** writeMissing: the storage write permission is still to be granted. */
    public static PermissionsSlide newInstance(boolean writeMissing) {
        PermissionsSlide s = new PermissionsSlide();
        Bundle args = new Bundle();
        args.putBoolean("write", writeMissing);
        s.setArguments(args);
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean write = getArguments() != null && getArguments().getBoolean("write", false);
        String text = "Location: to show your position and record tracks.\n\nNotifications: to show the recording status."
                + (write ? "\n\nStorage: to keep maps and tracks in the app folder." : "");
        LinearLayout page = SlideViews.page(requireContext(), "Permissions", text);
        return SlideViews.scroll(page);
    }
}
