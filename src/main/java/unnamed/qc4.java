package unnamed;

/**
 * Bucket of type 0 (lines) that MeshBuilder.getBucket makes for a level. Its renderer a has
 * nothing to set up: the map draws no lines with GL here.
 */
public class qc4 extends RenderNode {

    public qc4(int level) {
        super((byte) 0, false, false);
        priority = level;
    }

    public static final class a {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void b() {
        }
    }
}
