package unnamed;

import android.graphics.Color;

/**
 * Colour helpers for drawing on the map.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour made fully opaque (stored colours may carry any alpha). */
    public static int toColor(int color) {
        return color | 0xFF000000;
    }

    /** Black or white, whichever reads better on color (by perceived luminance). */
    public static int getContrastColor(int color) {
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000d;
        return y >= 128 ? Color.BLACK : Color.WHITE;
    }
}
