package unnamed;

import android.graphics.Color;
import android.location.GnssStatus;

/**
 * The satellite systems of the sky view: id is the system's constant in
 * {@link GnssStatus} (GPS 1 ... IRNSS 7, unknown 0), index its place in the sky view's filters,
 * label the name shown, color the dot drawn for its satellites and iconRes an icon (0: none).
 */
public enum ConstellationType {
    NAVSTAR(GnssStatus.CONSTELLATION_GPS, 0, "GPS", Color.rgb(0x1e, 0x88, 0xe5)),
    GLONASS(GnssStatus.CONSTELLATION_GLONASS, 1, "GLONASS", Color.rgb(0xe5, 0x39, 0x35)),
    GALILEO(GnssStatus.CONSTELLATION_GALILEO, 2, "Galileo", Color.rgb(0xfd, 0xd8, 0x35)),
    QZSS(GnssStatus.CONSTELLATION_QZSS, 3, "QZSS", Color.rgb(0x8e, 0x24, 0xaa)),
    IRNSS(GnssStatus.CONSTELLATION_IRNSS, 4, "IRNSS", Color.rgb(0xfb, 0x8c, 0x00)),
    BEIDOU(GnssStatus.CONSTELLATION_BEIDOU, 5, "BeiDou", Color.rgb(0x43, 0xa0, 0x47)),
    SBAS(GnssStatus.CONSTELLATION_SBAS, 6, "SBAS", Color.rgb(0x75, 0x75, 0x75)),
    UNKNOWN(GnssStatus.CONSTELLATION_UNKNOWN, 7, "?", Color.BLACK);

    public final int id;
    public final int index;
    public final String label;
    public final int color;
    public final int iconRes;

    ConstellationType(int id, int index, String label, int color) {
        this.id = id;
        this.index = index;
        this.label = label;
        this.color = color;
        this.iconRes = 0;
    }

    /** The type of a GnssStatus constellation constant. */
    public static ConstellationType fromId(int id) {
        for (ConstellationType t : values()) {
            if (t.id == id) return t;
        }
        return UNKNOWN;
    }
}
