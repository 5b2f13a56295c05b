package unnamed;

/**
 * The base of the items that expose an icon (DrawableItem).
 */
public interface Scope2 {
}
