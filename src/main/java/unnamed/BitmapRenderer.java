package unnamed;

/**
 * Renderer for bitmaps, set up by MeshBuilder.initTables. Its Renderer has nothing to set up:
 * the map draws no bitmaps through it here.
 */
public final class BitmapRenderer {

    public static final class Renderer {
        /** Sets up the renderer (nothing to do). */
        public static void init() {
        }
    }
}
