package unnamed;

import java.util.Map;

/**
 * An OpenStreetMap node to upload. With setExpired(true) it is deleted on the server; a node
 * with a negative id (or marked deleted, i.e. not on the server yet) is created; any other is
 * modified.
 */
public class NodeRecord extends VersionedRecord {
    public final LatLonPoint position;

    public NodeRecord(long id, int version, LatLonPoint position, Map tags) {
        super(id, version, tags, null, null);
        this.position = position;
    }

    public LatLonPoint getPosition() {
        return position;
    }
}
