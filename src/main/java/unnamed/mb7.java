package unnamed;

/**
 * Renderer for textures, set up by MeshBuilder.initTables. Its renderer a has nothing to set up:
 * the map draws no textures through it here.
 */
public final class mb7 {

    public static final class a {
        /** Sets up the renderer (nothing to do). */
        public static void b() {
        }
    }
}
