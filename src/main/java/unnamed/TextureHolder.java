package unnamed;

/**
 * The textures of a tile layer's drawn tiles (none with the inert renderer).
 */
public class TextureHolder {

    public TextureHolder() {
    }
}
