package unnamed;

/**
 * Bucket of type 3 (meshes) that MeshBuilder.getBucket makes for a level. Its renderer a has
 * nothing to set up: the map draws no meshes with GL here.
 */
public class b45 extends RenderNode {

    public b45(int level) {
        super((byte) 3, true, false);
        priority = level;
    }

    public static final class a {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void b() {
        }
    }
}
