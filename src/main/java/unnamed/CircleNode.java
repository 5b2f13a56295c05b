package unnamed;

/**
 * Bucket of type 8 (circles) that MeshBuilder.getBucket makes for a level. Its Renderer has
 * nothing to set up: the map draws no circles with GL here.
 */
public class CircleNode extends RenderNode {

    public CircleNode(int level) {
        super((byte) 8, true, false);
        priority = level;
    }

    public static final class Renderer {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void init() {
        }
    }
}
