package unnamed;

/**
 * Bucket of type 2 (polygons) that MeshBuilder.getBucket makes for a level. Its renderer a has
 * nothing to set up: the map draws no polygons with GL here.
 */
public class cv5 extends RenderNode {

    public cv5(int level) {
        super((byte) 2, true, false);
        priority = level;
    }

    public static final class a {
        /** Sets up the renderer of this bucket type (nothing to do). */
        public static void g() {
        }
    }
}
