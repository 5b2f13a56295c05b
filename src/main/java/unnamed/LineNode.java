package unnamed;

/**
 * Bucket of type 0 (lines) that MeshBuilder.getBucket makes for a level. Its Renderer has
 * nothing to set up: the map draws no lines with GL here.
 */
public class LineNode extends RenderNode {

    public LineNode(int level) {
        super((byte) 0, false, false);
        priority = level;
    }

    public static final class Renderer {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void init() {
        }
    }
}
