package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes a statistics panel of the route planner to the given width (px); a panel for a route
 * without points is hidden.
 */
public abstract class PanelSizer {

    public static void fit(View panel, Track route, int width) {
        if (panel == null) return;
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            panel.setLayoutParams(lp);
        }
        if (route != null && route.getFirstPoint() == null) panel.setVisibility(View.GONE);
    }
}
