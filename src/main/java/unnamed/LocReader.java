/*
 * Pull-parses the stream once. Each waypoint's name, id, link and coordinates are kept in locals
 * that are reset when the waypoint starts and turned into a point at its end tag. The first start
 * tag decides whether the input is accepted at all.
 */
package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads a .loc file (root "loc", one "waypoint" each with name[@id], coord[@lat,@lon], type and
 * link[@text]) into geocache points. A waypoint without a valid coord is skipped; a file that is
 * not a loc file gives null.
 */
public final class LocReader {

    private LocReader() {
    }

    public static ArrayList<GeocachePoi> read(String path, InputStream is) {
        ArrayList<GeocachePoi> out = new ArrayList<>();
        boolean rootSeen = false;
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(is, null);
            int ev = p.getEventType();
            String name = "", id = "", link = null, linkText = null;
            double lat = Double.NaN, lon = Double.NaN;
            boolean inWaypoint = false;
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG) {
                    String tag = p.getName();
                    if (!rootSeen) {
                        // Any other root element returns null at once, without reading further.
                        if (!"loc".equals(tag)) return null;
                        rootSeen = true;
                    } else if ("waypoint".equals(tag)) {
                        // Reset so that a waypoint missing a child does not inherit the previous
                        // waypoint's values.
                        inWaypoint = true;
                        name = "";
                        id = "";
                        link = null;
                        linkText = null;
                        lat = lon = Double.NaN;
                    } else if (inWaypoint && "name".equals(tag)) {
                        String a = p.getAttributeValue(null, "id");
                        id = a != null ? a : "";
                        // nextText leaves the parser on the closing name tag, so the loop's next
                        // call moves past it.
                        name = p.nextText().trim();
                    } else if (inWaypoint && "coord".equals(tag)) {
                        try {
                            lat = Double.parseDouble(p.getAttributeValue(null, "lat"));
                            lon = Double.parseDouble(p.getAttributeValue(null, "lon"));
                        } catch (NumberFormatException | NullPointerException e) {
                            lat = lon = Double.NaN;
                        }
                    } else if (inWaypoint && "link".equals(tag)) {
                        linkText = p.getAttributeValue(null, "text");
                        link = p.nextText().trim();
                    }
                } else if (ev == XmlPullParser.END_TAG && "waypoint".equals(p.getName())) {
                    inWaypoint = false;
                    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                        // Longitude is passed before latitude here, and the waypoint's id becomes
                        // the cache code.
                        MapOverlayItem item = new MapOverlayItem(null, 0, 0, lon, lat, 0f, new Date(), 0, name, "");
                        GeocachePoi g = GeocachePoi.fromOverlayItem(item);
                        g.setCacheCode(id);
                        // An empty link leaves url and url name unset; the link text may be null.
                        if (link != null && !link.isEmpty()) {
                            g.setUrl(link);
                            g.setUrlName(linkText);
                        }
                        out.add(g);
                    }
                }
                ev = p.next();
            }
        } catch (Exception e) {
            // A parse error keeps the points read so far, or gives null when there are none.
            return out.isEmpty() ? null : out;
        }
        // An input with no start tag at all also gives null.
        return rootSeen ? out : null;
    }
}
