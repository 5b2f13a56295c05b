package unnamed;

/**
 * Bucket of type 3 (meshes) that MeshBuilder.getBucket makes for a level. Its Renderer has
 * nothing to set up: the map draws no meshes with GL here.
 */
public class TriangleMeshNode extends RenderNode {

    public TriangleMeshNode(int level) {
        super((byte) 3, true, false);
        priority = level;
    }

    public static final class Renderer {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void init() {
        }
    }
}
