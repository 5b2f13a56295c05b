package unnamed;

import java.util.Map;

/**
 * The tags of an OSM record: a map over the given tags that remembers whether it was changed.
 */
public class TagMap extends ModificationTrackingMap {
    public TagMap(Map tags) {
        super(tags);
    }
}
