package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the purchase screen, in order.
 */
public class ItemAdapter {
    public final List<SkuDetails> items = new ArrayList<>();

    /** Null for a position with no row. */
    public SkuDetails getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }
}
