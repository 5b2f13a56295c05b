package unnamed;

/**
 * Which map the stores show before their first load: the blank world map (usePrimary) or an empty
 * entry with no levels.
 */
public final class DefaultMapFlags {
    public static boolean usePrimary = true;

    private DefaultMapFlags() {
    }
}
