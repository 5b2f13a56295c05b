package unnamed;

/**
 * Renderer for textures, set up by MeshBuilder.initTables. Its Renderer has nothing to set up:
 * the map draws no textures through it here.
 */
public final class TextureRenderer {

    public static final class Renderer {
        /** Sets up the renderer (nothing to do). */
        public static void init() {
        }
    }
}
