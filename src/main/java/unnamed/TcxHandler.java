/*
 * Keeps a stack of open element names so each closing element can be judged by its parent, and one
 * text buffer holding the characters read since the last start or end tag. On close the element is
 * popped, its trimmed text taken, the buffer cleared, and the callback chosen by name and, for
 * names used in several places, by parent.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a TCX (Garmin Training Center) file and hands its elements to a {@link TcxElementHandler},
 * one callback per element; Activity Id and Course Name both go to activityName. The listener,
 * when given, is told about a file that cannot be read.
 */
public class TcxHandler extends DefaultHandler {

    /**
     * Told of any exception raised while parsing, just before parse rethrows it.
     */
    public interface ErrorListener {
        void onError(Exception e);
    }

    public final TcxElementHandler handler;
    public final ErrorListener listener;
    /**
     * Names of the open elements, innermost on top.
     */
    private final Deque<String> path = new ArrayDeque<>();
    /**
     * Cleared at every start and end tag, so on close it holds only the text after the last child
     * tag; a leaf such as Time gets exactly its own text.
     */
    private final StringBuilder text = new StringBuilder();

    public TcxHandler(TcxElementHandler handler, ErrorListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void parse(InputSource source) throws Exception {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName; local still falls back to qName where localName
            // is empty.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(source, this);
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            throw e;
        }
    }

    /**
     * Strips any prefix, so "ns3:Trackpoint" becomes "Trackpoint" and prefixed and plain elements
     * match the same cases.
     */
    private static String local(String localName, String qName) {
        String n = localName != null && !localName.isEmpty() ? localName : qName;
        int colon = n.indexOf(':');
        return colon >= 0 ? n.substring(colon + 1) : n;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = local(localName, qName);
        text.setLength(0);
        switch (name) {
            case "Trackpoint":
                handler.startTrackpoint(attributes);
                break;
            case "HeartRateBpm":
                handler.startHeartRateBpm(attributes);
                break;
            case "Lap":
                handler.startLap(attributes);
                break;
            case "Track":
                handler.startTrack(attributes);
                break;
            case "Course":
                handler.startCourse();
                break;
            default:
                break;
        }
        // Pushed after the start callback, so during that callback the stack still names only the
        // ancestors.
        path.push(name);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = local(localName, qName);
        // Popping first lets peek give the parent: closing a Time inside a Trackpoint peeks
        // "Trackpoint".
        path.pop();
        String parent = path.peek();
        String value = text.toString().trim();
        text.setLength(0);
        // Unlisted elements fall to default and are ignored, as are filtered names under another
        // parent, such as a Lap's DistanceMeters.
        switch (name) {
            case "Trackpoint":
                handler.endTrackpoint();
                break;
            case "HeartRateBpm":
                handler.endHeartRateBpm();
                break;
            case "Time":
                if ("Trackpoint".equals(parent)) handler.time(value, null);
                break;
            case "LatitudeDegrees":
                handler.latitudeDegrees(value, null);
                break;
            case "LongitudeDegrees":
                handler.longitudeDegrees(value, null);
                break;
            case "AltitudeMeters":
                handler.altitudeMeters(value, null);
                break;
            case "DistanceMeters":
                if ("Trackpoint".equals(parent)) handler.distanceMeters(value, null);
                break;
            case "Value":
                if ("HeartRateBpm".equals(parent)) handler.heartRateValue(value, null);
                break;
            case "Cadence":
                if ("Trackpoint".equals(parent)) handler.cadence(value, null);
                break;
            case "SensorState":
                handler.sensorState(value, null);
                break;
            case "Id":
                if ("Activity".equals(parent)) handler.activityName(value, null);
                break;
            case "Name":
                if ("Course".equals(parent)) handler.activityName(value, null);
                break;
            default:
                break;
        }
    }
}
