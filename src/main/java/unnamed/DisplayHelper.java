package unnamed;

import android.graphics.Point;
import android.view.Display;

/**
 * This class is used to prevent deprecation error on Android
 *
 * Instead of
 * display.getSize(point);
 * use
 * DisplayHelper.INSTANCE.getRealSize(display, point);
 *
 */

public final class DisplayHelper {

    public static final DisplayHelper INSTANCE = new DisplayHelper();

    /**
     * Fills point with the full display size, not reduced by system bars. A null display or point
     * fails before that call.
     */
    public final void getRealSize(Display display, Point point) {
        Intrinsics.checkNotNullParameter(display, "display");
        Intrinsics.checkNotNullParameter(point, "point");
        display.getRealSize(point);
    }

}
