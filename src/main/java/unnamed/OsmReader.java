/*
 * Parses OpenStreetMap XML with a SAX handler into plain maps, then builds a Track from them.
 * During parsing, nodes store their coordinates, ways their node references, and name tags go to
 * the enclosing way or node; every node a way references is noted. Afterwards each way with at
 * least two resolvable nodes becomes a named polyline, each named node no way references becomes a
 * waypoint, and the track takes the file name without extension before TrackStorage.attach.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an OpenStreetMap XML file: each way becomes a segment (named after its "name" tag), and
 * each named node that is not part of a way becomes a waypoint.
 */
public abstract class OsmReader {

    /** The track, or null when the file can't be read. */
    public static Track read(String path, InputStream is) {
        try {
            return parse(path, is);
        } catch (Exception e) {
            return null;
        }
    }

    public static Track parse(String path, InputStream is) throws Exception {
        final Map<String, double[]> nodes = new HashMap<>();
        final Map<String, String> nodeNames = new HashMap<>();
        final List<List<String>> ways = new ArrayList<>();
        final List<String> wayNames = new ArrayList<>();
        final java.util.Set<String> usedNodes = new java.util.HashSet<>();
        SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
            String nodeId;
            List<String> way;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                switch (qName) {
                    case "node":
                        nodeId = a.getValue("id");
                        try {
                            // Coordinates are kept as lat then lon; a node with a missing or
                            // unparsable lat or lon is skipped and its id cleared, so its name
                            // tags are ignored too.
                            nodes.put(nodeId, new double[]{Double.parseDouble(a.getValue("lat")), Double.parseDouble(a.getValue("lon"))});
                        } catch (Exception e) {
                            nodeId = null;
                        }
                        break;
                    case "way":
                        way = new ArrayList<>();
                        ways.add(way);
                        // A null placeholder keeps wayNames aligned index by index with ways; a
                        // later name tag overwrites the last entry.
                        wayNames.add(null);
                        break;
                    case "nd":
                        // nd elements outside a way are ignored.
                        if (way != null) {
                            way.add(a.getValue("ref"));
                            usedNodes.add(a.getValue("ref"));
                        }
                        break;
                    case "tag":
                        if ("name".equals(a.getValue("k"))) {
                            // The way is checked first, so inside a way the name always goes to
                            // the way.
                            if (way != null) wayNames.set(wayNames.size() - 1, a.getValue("v"));
                            else if (nodeId != null) nodeNames.put(nodeId, a.getValue("v"));
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if ("node".equals(qName)) nodeId = null;
                else if ("way".equals(qName)) way = null;
            }
        });
        Track track = new Track();
        List<PolylineShape> shapes = new ArrayList<>();
        for (int w = 0; w < ways.size(); w++) {
            List<TrackPoint> points = new ArrayList<>();
            for (String ref : ways.get(w)) {
                double[] ll = nodes.get(ref);
                // References to nodes absent from the file or skipped for bad coordinates are
                // dropped.
                if (ll != null) points.add(new TrackPoint(ll[1], ll[0], 0f, 0L));
            }
            // A way left with fewer than two points is skipped, such as one with a single
            // resolvable node.
            if (points.size() < 2) continue;
            PolylineShape shape = new PolylineShape(track);
            shape.setPointsWithLength(points);
            if (wayNames.get(w) != null) shape.setName(wayNames.get(w));
            shapes.add(shape);
        }
        for (Map.Entry<String, String> named : nodeNames.entrySet()) {
            if (usedNodes.contains(named.getKey())) continue;
            // Never null here: names are recorded only for nodes whose coordinates parsed.
            double[] ll = nodes.get(named.getKey());
            track.getMarkers().add(new Waypoint(track, 0, 0, ll[1], ll[0], 0f, null, 1, named.getValue(), ""));
        }
        // A file with neither usable ways nor standalone named nodes gives null, as a read failure
        // does.
        if (shapes.isEmpty() && track.getMarkers().isEmpty()) return null;
        if (!shapes.isEmpty()) track.setSegments(shapes);
        if (path != null) {
            String name = new File(path).getName();
            // dot > 0 keeps a name that starts with a dot whole: "roads.osm" gives "roads", while
            // ".osm" stays ".osm".
            int dot = name.lastIndexOf('.');
            track.setBaseName(dot > 0 ? name.substring(0, dot) : name);
        }
        TrackStorage.attach(track);
        return track;
    }
}
