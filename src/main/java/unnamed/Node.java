/*
 * Holds an OpenStreetMap node read from the server. On top of the id, version, position and tags
 * kept by NodeRecord, it stores the changeset that last edited the node and the edit time.
 */
package unnamed;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/** An OpenStreetMap node as the server sends it. */
public class Node extends NodeRecord {

    /** The changeset that last edited the node. */
    public static class Changeset {
        public final long id;

        public Changeset(long id) {
            this.id = id;
        }
    }

    private final Changeset changeset;
    private final Map<String, String> tags;

    public Node(long id, int version, LatLonPoint position, Map<String, String> tags, Changeset changeset, Instant editedAt) {
        super(id, version, position, tags);
        // A null tag map becomes an empty one, so getTags() never returns null; the superclass
        // still receives the map as given.
        this.tags = tags != null ? tags : new HashMap<>();
        this.changeset = changeset;
        // The edit time goes into the inherited createdAt field, which getEditedAt() reads back.
        this.createdAt = editedAt;
    }

    public Changeset getChangeset() {
        return changeset;
    }

    public Instant getEditedAt() {
        return createdAt;
    }

    public Map<String, String> getTags() {
        return tags;
    }
}
