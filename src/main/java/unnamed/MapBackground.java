package unnamed;

/**
 * Colour drawn where the vector map has no data.
 */
public class MapBackground {

    public static volatile int color = 0xffcbcbcb;

    public static void setColor(int c) {
        color = c;
    }
}
