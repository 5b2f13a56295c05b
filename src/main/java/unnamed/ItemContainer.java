/*
 * An Entity that also exposes a list of items.
 */
package unnamed;

import java.util.List;

public interface ItemContainer extends Entity {
    List getItems();
}
