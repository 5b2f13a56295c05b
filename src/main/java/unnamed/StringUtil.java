package unnamed;

import android.graphics.Color;

/**
 * Small colour and text helpers.
 */
public abstract class StringUtil {

    /**
     * A colour is dark when its perceived brightness (ITU-R BT.601) is below half.
     */
    public static boolean isDarkColor(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
        return brightness < 0.5;
    }

    /**
     * White on dark colours, black on light ones.
     */
    public static int contrastColor(int color) {
        return isDarkColor(color) ? Color.WHITE : Color.BLACK;
    }

    /**
     * The colour halfway to white, keeping its alpha.
     */
    public static int lighten(int color) {
        return Color.argb(Color.alpha(color), (Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
    }
}
