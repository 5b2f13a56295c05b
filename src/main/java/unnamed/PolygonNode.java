package unnamed;

/**
 * Bucket of type 2 (polygons) that MeshBuilder.getBucket makes for a level. Its Renderer has
 * nothing to set up: the map draws no polygons with GL here.
 */
public class PolygonNode extends RenderNode {

    public PolygonNode(int level) {
        super((byte) 2, true, false);
        priority = level;
    }

    public static final class Renderer {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void init() {
        }
    }
}
