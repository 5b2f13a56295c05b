package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The colour of a slope (percent), in the five bands of the slope legend: each band a fifth of
 * the configured maximum slope; descents use the same bands.
 */
public abstract class SlopeColors {
    public static final int[] COLORS = {0xFF7CB342, 0xFFFDD835, 0xFFFB8C00, 0xFFE53935, 0xFFB71C1C};

    public static int colorFor(double slopePercent) {
        double max = Aplicacion.instance != null && Aplicacion.instance.config != null && Aplicacion.instance.config.maxSlope > 0
                ? Aplicacion.instance.config.maxSlope : 25;
        int band = (int) (Math.abs(slopePercent) / (max / 5));
        return COLORS[Math.max(0, Math.min(COLORS.length - 1, band))];
    }
}
