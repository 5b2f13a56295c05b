package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The list of OpenStreetMap elements one upload sends. */
public class ElementLists {

    public static List<VersionedRecord> of(VersionedRecord element) {
        List<VersionedRecord> list = new ArrayList<>();
        list.add(element);
        return list;
    }
}
