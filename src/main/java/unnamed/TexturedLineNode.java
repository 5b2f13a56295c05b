package unnamed;

/**
 * Bucket of type 1 (textured lines) that MeshBuilder.getBucket makes for a level. Its Renderer has
 * nothing to set up: the map draws no textured lines with GL here.
 */
public class TexturedLineNode extends RenderNode {

    public TexturedLineNode(int level) {
        super((byte) 1, false, true);
        priority = level;
    }

    public static final class Renderer {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void init() {
        }
    }
}
