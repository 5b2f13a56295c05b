package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a TCX (Garmin Training Center) file and hands its elements to a {@link z97}:
 * Trackpoint start startElement, end endElement; Time C; LatitudeDegrees f; LongitudeDegrees T;
 * AltitudeMeters o; DistanceMeters (of a point) I; HeartRateBpm start M and end Y, its Value N;
 * Cadence D; SensorState q; Activity Id or Course Name O; Lap start H; Track start k; Course start
 * j. The listener, when given, is told about a file that cannot be read.
 */
public class TcxHandler extends DefaultHandler {

    public interface ErrorListener {
        void onError(Exception e);
    }

    public final z97 handler;
    public final ErrorListener listener;
    private final Deque<String> path = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();

    public TcxHandler(z97 handler, ErrorListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void parse(InputSource source) throws Exception {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(source, this);
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            throw e;
        }
    }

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
                handler.startElement(attributes);
                break;
            case "HeartRateBpm":
                handler.M(attributes);
                break;
            case "Lap":
                handler.H(attributes);
                break;
            case "Track":
                handler.k(attributes);
                break;
            case "Course":
                handler.j();
                break;
            default:
                break;
        }
        path.push(name);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = local(localName, qName);
        path.pop();
        String parent = path.peek();
        String value = text.toString().trim();
        text.setLength(0);
        switch (name) {
            case "Trackpoint":
                handler.endElement();
                break;
            case "HeartRateBpm":
                handler.Y();
                break;
            case "Time":
                if ("Trackpoint".equals(parent)) handler.C(value, null);
                break;
            case "LatitudeDegrees":
                handler.f(value, null);
                break;
            case "LongitudeDegrees":
                handler.T(value, null);
                break;
            case "AltitudeMeters":
                handler.o(value, null);
                break;
            case "DistanceMeters":
                if ("Trackpoint".equals(parent)) handler.I(value, null);
                break;
            case "Value":
                if ("HeartRateBpm".equals(parent)) handler.N(value, null);
                break;
            case "Cadence":
                if ("Trackpoint".equals(parent)) handler.D(value, null);
                break;
            case "SensorState":
                handler.q(value, null);
                break;
            case "Id":
                if ("Activity".equals(parent)) handler.O(value, null);
                break;
            case "Name":
                if ("Course".equals(parent)) handler.O(value, null);
                break;
            default:
                break;
        }
    }
}
