/*
 * Builds an OpenStreetMap API client from the saved OSM login, keeps only the MapInfo points of
 * the given list items and loops over them. Depending on the method, it creates, updates, deletes
 * or pulls each point's node. After each point is processed, its OSM id, version, changeset and
 * edit date are stored through TrackRepository. The first exception shows an error toast and ends
 * the call. Points already handled stay saved, and the success message is skipped.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWaypointsBase;
import com.obdera.oruxmaps.actividades.integracion.StravaPrefs;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * OpenStreetMap work on the waypoints checked in a list (ActivityWaypointsBase.WaypointItem);
 * only OSM points (MapInfo) take part. Runs on a worker thread; each call saves the changed
 * points and reports the outcome as a message. Needs the OSM token the OSM preferences store.
 */
public class WaypointBatch {
    private static final String API_URL = "https://api.openstreetmap.org/api/0.6/";
    private static final String USER_AGENT = "TrailMapper";

    public WaypointBatch() {
    }

    /**
     * Returns null, after a message, when no OSM login is saved; each public method then returns
     * without doing anything.
     */
    private static MapDataClient client() {
        StravaPrefs.StravaStats stats = StravaPrefs.load(Aplicacion.instance, "OSM_STATS_PREFERENCES");
        if (stats == null) {
            Aplicacion.instance.showMessage(R.string.not_osm, 1, 2);
            return null;
        }
        // The saved token is wrapped in ApiModel, and its string form is given to the connection.
        return new MapDataClient(new ApiConnection(API_URL, USER_AGENT, new ApiModel(stats.token).toString()));
    }

    /**
     * Each element must be a WaypointItem, or the cast throws. Waypoints that are not MapInfo are
     * left out.
     */
    private static List<MapInfo> osmPoints(List items) {
        List<MapInfo> points = new ArrayList<>();
        for (Object o : items) {
            MapOverlayItem w = ((ActivityWaypointsBase.WaypointItem) o).waypoint;
            if (w instanceof MapInfo) points.add((MapInfo) w);
        }
        return points;
    }

    /**
     * The node carries the point's position and the tags from its tag map, with the id and version
     * given.
     */
    private static NodeRecord toNode(MapInfo p, long id, int version) {
        return new NodeRecord(id, version, new LatLonPoint(p.latitude, p.longitude), p.getTagMap());
    }

    /**
     * An empty string stands in when the exception has no message, so the format argument is never
     * null.
     */
    private static void reportError(Exception e) {
        Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_osm,
                e.getMessage() != null ? e.getMessage() : ""), 1, 3);
    }

    /** Uploads the points in one changeset: new ones are created, known ones modified. */
    public void upload(List items, String comment) {
        MapDataClient client = client();
        if (client == null) return;
        for (MapInfo p : osmPoints(items)) {
            try {
                // A positive id means the server already has the node. A new one is sent with id
                // −1 and version 1, and an existing one with the locally stored version.
                boolean known = p.getId() > 0;
                NodeRecord node = toNode(p, known ? p.getId() : -1, known ? (int) p.getVersion() : 1);
                node.setDeleted(!known);
                ResultHolder holder = new ResultHolder();
                // Each point is sent by its own uploadChanges call. The holder receives a
                // DiffResult carrying the id and version the server assigned.
                long changeset = client.uploadChanges(comment, null, ElementLists.of(node), holder);
                DiffResult r = (DiffResult) holder.get();
                if (r != null) {
                    // When the result lacks them, the id becomes 0 and the version 1.
                    p.setId(r.serverId != null ? r.serverId : 0);
                    p.setVersion(r.serverVersion != null ? r.serverVersion : 1);
                    p.setEditDate(new Date().getTime());
                    p.setChangeset(changeset);
                    TrackRepository.saveTrackNow(p);
                }
            } catch (Exception e) {
                // Stops at the first failure; later points are not sent.
                reportError(e);
                return;
            }
        }
        Aplicacion.instance.showMessage(R.string.msg_wpts_ok, 1, 4);
    }

    /** Deletes the points' nodes on the server; the points stay, without their OSM id. */
    public void delete(List items) {
        MapDataClient client = client();
        if (client == null) return;
        for (MapInfo p : osmPoints(items)) {
            try {
                if (p.getId() > 0) {
                    // The node is fetched first so that the deletion carries the server's current
                    // version rather than the local one.
                    Node node = client.getNode(p.getId());
                    if (node != null) {
                        NodeRecord del = toNode(p, p.getId(), node.getVersion());
                        del.setExpired(true);
                        client.uploadChanges(null, null, ElementLists.of(del), null);
                    }
                }
                // The local OSM fields are cleared and saved even when nothing was sent, that is,
                // for a point without an id or with no node on the server.
                p.setId(0);
                p.setVersion(0);
                p.setEditDate(0);
                p.setChangeset(0);
                TrackRepository.saveTrackNow(p);
            } catch (Exception e) {
                reportError(e);
                return;
            }
        }
        Aplicacion.instance.showMessage(R.string.delete_ok, 1, 4);
    }

    /**
     * Brings each point in line with the server: a newer server version replaces the point's
     * position and tags; otherwise the point is uploaded with the comment.
     */
    public void sync(List items, String comment) {
        MapDataClient client = client();
        if (client == null) return;
        for (MapInfo p : osmPoints(items)) {
            try {
                // Only points with a server id are looked up. Any other point goes to the upload
                // branch as a new node.
                Node node = p.getId() > 0 ? client.getNode(p.getId()) : null;
                // For example, a local version 3 against a server version 5 replaces the point's
                // tags, position, version, changeset and edit date. Equal versions upload the
                // point instead.
                if (node != null && node.getVersion() > p.getVersion()) {
                    p.clearEntries();
                    p.addEntriesFromMap(node.getTags());
                    p.latitude = node.getPosition().getLatitude();
                    p.longitude = node.getPosition().getLongitude();
                    p.setVersion(node.getVersion());
                    p.setChangeset(node.getChangeset() != null ? node.getChangeset().id : 0);
                    p.setEditDate(node.getEditedAt() != null ? node.getEditedAt().toEpochMilli() : 0);
                } else {
                    // A point whose id finds no node on the server is uploaded as a new one with
                    // id −1.
                    boolean known = node != null;
                    // Unlike upload, this uses the version just read from the server.
                    NodeRecord up = toNode(p, known ? p.getId() : -1, known ? node.getVersion() : 1);
                    up.setDeleted(!known);
                    ResultHolder holder = new ResultHolder();
                    long changeset = client.uploadChanges(comment, null, ElementLists.of(up), holder);
                    DiffResult r = (DiffResult) holder.get();
                    if (r != null) {
                        p.setId(r.serverId != null ? r.serverId : 0);
                        p.setVersion(r.serverVersion != null ? r.serverVersion : 1);
                        p.setEditDate(new Date().getTime());
                        p.setChangeset(changeset);
                    }
                }
                // Saved in both branches, whether the point was pulled or uploaded.
                TrackRepository.saveTrackNow(p);
            } catch (Exception e) {
                reportError(e);
                return;
            }
        }
        Aplicacion.instance.showMessage(R.string.msg_wpts_ok, 1, 4);
    }
}
