package unnamed;

/**
 * Bucket of type 8 (circles) that MeshBuilder.getBucket makes for a level. Its renderer a has
 * nothing to set up: the map draws no circles with GL here.
 */
public class hv1 extends RenderNode {

    public hv1(int level) {
        super((byte) 8, true, false);
        priority = level;
    }

    public static final class a {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void b() {
        }
    }
}
