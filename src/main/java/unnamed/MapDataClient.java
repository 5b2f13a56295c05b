/*
 * Talks to the OpenStreetMap API through ApiConnection. getNode fetches one node and reads its XML
 * with a pull parser. uploadChanges creates a changeset, builds an osmChange document from node
 * records, posts it and closes the changeset in a finally block. readDiff turns the upload answer
 * into one DiffResult per node for the caller's ResultHolder. Missing attributes read as 0 through
 * the parse helpers, and parse failures surface as IOException.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads and uploads OpenStreetMap nodes through an ApiConnection.
 */
public class MapDataClient {
    private final ApiConnection connection;

    public MapDataClient(ApiConnection connection) {
        this.connection = connection;
    }

    /** The node with this id, or null when the server has none (or it was deleted). */
    public Node getNode(long id) throws IOException {
        ApiConnection.Response r = connection.request("GET", "node/" + id, null);
        // 404 (unknown) and 410 (deleted) both map to null rather than an error.
        if (r.code == 404 || r.code == 410) return null;
        if (r.code != 200) throw new IOException("HTTP " + r.code + " " + r.body);
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(r.body));
            // Stays null when the body holds no node element, so null is returned then too.
            Node node = null;
            long nodeId = 0;
            int version = 0;
            long changeset = 0;
            double lat = 0, lon = 0;
            Instant timestamp = null;
            Map<String, String> tags = new HashMap<>();
            // inNode keeps tag elements outside a node from being collected.
            boolean inNode = false;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "node".equals(p.getName())) {
                    inNode = true;
                    // The id is required: a missing or malformed one throws here and becomes an
                    // IOException below. The other attributes default to 0 or null.
                    nodeId = Long.parseLong(p.getAttributeValue(null, "id"));
                    version = parseInt(p.getAttributeValue(null, "version"));
                    changeset = parseLong(p.getAttributeValue(null, "changeset"));
                    lat = parseDouble(p.getAttributeValue(null, "lat"));
                    lon = parseDouble(p.getAttributeValue(null, "lon"));
                    String ts = p.getAttributeValue(null, "timestamp");
                    timestamp = ts != null ? Instant.parse(ts) : null;
                } else if (e == XmlPullParser.START_TAG && inNode && "tag".equals(p.getName())) {
                    tags.put(p.getAttributeValue(null, "k"), p.getAttributeValue(null, "v"));
                } else if (e == XmlPullParser.END_TAG && "node".equals(p.getName()) && inNode) {
                    // The node is built only at its end tag, so all its tags are in. With several
                    // node elements the last one is returned.
                    node = new Node(nodeId, version, new LatLonPoint(lat, lon), tags,
                            new Node.Changeset(changeset), timestamp);
                    inNode = false;
                }
            }
            return node;
        } catch (IOException e) {
            // Rethrown as is so that I/O errors keep their type. Other failures, such as bad
            // numbers or XML errors, are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Opens a changeset with the comment (and the extra changeset tags, may be null), uploads the
     * elements, closes the changeset and returns its id. The server's answer for the elements goes
     * to handler, when there is one.
     */
    public long uploadChanges(String comment, Map<String, String> changesetTags, List<VersionedRecord> elements, ResultHolder handler) throws IOException {
        // created_by always carries the connection's user agent. The comment and extra tags are
        // optional.
        StringBuilder cs = new StringBuilder("<osm><changeset>");
        appendTag(cs, "created_by", connection.getUserAgent());
        if (comment != null) appendTag(cs, "comment", comment);
        if (changesetTags != null) {
            for (Map.Entry<String, String> t : changesetTags.entrySet()) appendTag(cs, t.getKey(), t.getValue());
        }
        cs.append("</changeset></osm>");
        ApiConnection.Response r = connection.request("PUT", "changeset/create", cs.toString());
        if (r.code != 200) throw new IOException("HTTP " + r.code + " " + r.body);
        // The create call answers with the new changeset id as plain text.
        long changesetId = Long.parseLong(r.body.trim());
        try {
            StringBuilder change = new StringBuilder("<osmChange version=\"0.6\">");
            for (VersionedRecord element : elements) {
                // Every element is cast to NodeRecord. Any other type throws a ClassCastException,
                // and the finally block still closes the changeset.
                NodeRecord node = (NodeRecord) element;
                // Flagged records are deleted, transient ones created and the rest modified. A
                // record that is both flagged and transient is sent as a delete.
                String action = node.isFlagged() ? "delete" : (node.isTransient() ? "create" : "modify");
                change.append('<').append(action).append('>');
                change.append(String.format(Locale.US, "<node id=\"%d\" changeset=\"%d\"", node.getId(), changesetId));
                // A create sends no version, while modify and delete send the record's stored
                // version.
                if (!"create".equals(action)) change.append(" version=\"").append(node.getVersion()).append('"');
                LatLonPoint pos = node.getPosition();
                // Locale.US keeps the decimal separator a dot. Coordinates are written with seven
                // decimals, e.g. 48.1234567.
                change.append(String.format(Locale.US, " lat=\"%.7f\" lon=\"%.7f\">", pos.getLatitude(), pos.getLongitude()));
                Map attributes = node.getAttributes();
                // Deletions are sent without tags. Keys and values go through String.valueOf, so a
                // null value becomes "null".
                if (attributes != null && !"delete".equals(action)) {
                    for (Object o : attributes.entrySet()) {
                        Map.Entry t = (Map.Entry) o;
                        appendTag(change, String.valueOf(t.getKey()), String.valueOf(t.getValue()));
                    }
                }
                change.append("</node></").append(action).append('>');
            }
            change.append("</osmChange>");
            ApiConnection.Response up = connection.request("POST", "changeset/" + changesetId + "/upload", change.toString());
            if (up.code != 200) throw new IOException("HTTP " + up.code + " " + up.body);
            // The diff is read only after a 200 answer, and only when a handler was given.
            if (handler != null) readDiff(up.body, handler);
        } finally {
            // Runs after success or failure, so the changeset is not left open. The close response
            // is not checked.
            connection.request("PUT", "changeset/" + changesetId + "/close", null);
        }
        return changesetId;
    }

    private static void readDiff(String body, ResultHolder handler) throws IOException {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(body));
            // Reports one DiffResult per node element. new_id and new_version stay null when those
            // attributes are absent, while a missing old_id reads as 0.
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "node".equals(p.getName())) {
                    String newId = p.getAttributeValue(null, "new_id");
                    String newVersion = p.getAttributeValue(null, "new_version");
                    handler.handle(new DiffResult(parseLong(p.getAttributeValue(null, "old_id")),
                            newId != null ? Long.valueOf(newId) : null,
                            newVersion != null ? Integer.valueOf(newVersion) : null));
                }
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private static void appendTag(StringBuilder sb, String k, String v) {
        // Both key and value are HTML-escaped so quotes and ampersands cannot break the attribute.
        // A null value becomes an empty string.
        sb.append("<tag k=\"").append(TextUtils.htmlEncode(k)).append("\" v=\"").append(TextUtils.htmlEncode(v == null ? "" : v)).append("\"/>");
    }

    /**
     * Absent attributes count as 0. Malformed ones throw NumberFormatException, which the callers
     * wrap into an IOException.
     */
    private static int parseInt(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static long parseLong(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    private static double parseDouble(String s) {
        return s == null ? 0 : Double.parseDouble(s);
    }
}
