package unnamed;

/**
 * Renderer for bitmaps, set up by MeshBuilder.initTables. Its renderer a has nothing to set up:
 * the map draws no bitmaps through it here.
 */
public final class sh1 {

    public static final class a {
        /** Sets up the renderer (nothing to do). */
        public static void b() {
        }
    }
}
