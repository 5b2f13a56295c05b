package unnamed;

/**
 * Render settings of a map.
 */
public class RenderUtils {

    /** Scale of the map's drawing: its tile size over the standard 256 pixels. */
    public static float fromSettings(MapSource settings) {
        int size = settings.getTileSize();
        return size > 0 ? size / 256f : 1f;
    }
}
