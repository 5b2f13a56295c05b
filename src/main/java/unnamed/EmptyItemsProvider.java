/*
 * Item provider whose getItems always returns the shared immutable empty set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptyItemsProvider implements ItemsProvider {
    @Override
    public Set getItems() {
        return Collections.emptySet();
    }
}
