package unnamed;

/**
 * The platform an image factory draws for.
 */
public enum Platform {
    ANDROID
}
