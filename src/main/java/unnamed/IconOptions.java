package unnamed;

/**
 * Load options of the small icons in result lists: decoded at 64 x 64 pixels.
 */
public class IconOptions extends BaseOptions {
    public static final int ICON_SIZE = 64;

    public IconOptions() {
        override(ICON_SIZE, ICON_SIZE);
    }
}
