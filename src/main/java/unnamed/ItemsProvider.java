package unnamed;

import java.util.Set;

/**
 * Gives a set of items (e.g. the categories or names a layer should show).
 */
public interface ItemsProvider {

    Set getItems();
}
