/*
 * Collects trackpoint readings from TCX-style parse callbacks into a single TcxActivity.
 * startTrackpoint opens a fresh current point, and the field callbacks trim and parse their text
 * into it only while it is non-null. endTrackpoint adds the point if it has a position and then
 * clears it. Lap, track and Q callbacks start new segments, and heart-rate values count only
 * between startHeartRateBpm and endHeartRateBpm. Because current and collecting carry over between
 * calls, the callbacks must arrive in document order, and one handler serves one parse.
 */
package unnamed;

import org.xml.sax.Attributes;

/**
 * Builds one TcxTrackpoint per item between startTrackpoint and endTrackpoint. Most callbacks are deliberately
 * empty.
 */
public class ItemXmlHandler implements TcxElementHandler {

    /**
     * Created once per handler; getActivity returns this same instance, which accumulates across
     * all callbacks.
     */
    public final TcxActivity activity = new TcxActivity();
    /**
     * Non-null only between startTrackpoint and endTrackpoint.
     */
    public TcxTrackpoint current;
    /**
     * Set by startHeartRateBpm and cleared by endHeartRateBpm. heartRateValue records values only
     * while this is true.
     */
    public boolean collecting;

    @Override
    public void A(String namespace, Attributes attributes) {
    }

    @Override
    public void B(String namespace, Attributes attributes) {
    }

    @Override
    public void time(String text, Attributes attributes) {
        // Time text is stored as it arrives, including null, without trimming.
        if (current != null) current.setTime(text);
    }

    @Override
    public void cadence(String text, Attributes attributes) {
        // Text is trimmed before parsing, so " 85 " sets cadence 85.
        if (text == null || current == null) {
            return;
        }
        try {
            // A malformed number leaves the point's cadence as it was.
            current.setCadence(Integer.parseInt(text.trim()));
        } catch (NumberFormatException ignored) {
            // ignore invalid value
        }
    }

    @Override
    public void E() {
    }

    @Override
    public void F(String namespace, Attributes attributes) {
    }

    @Override
    public void G() {
    }

    @Override
    public void startLap(Attributes attributes) {
        // Several element callbacks call activity.newSegment() with no other state change.
        activity.newSegment();
    }

    @Override
    public void distanceMeters(String text, Attributes attributes) {
        if (text == null || current == null) {
            return;
        }
        try {
            // Float.parseFloat accepts forms such as "12.5" or "1e3".
            current.setDistance(Float.parseFloat(text.trim()));
        } catch (NumberFormatException ignored) {
            // ignore invalid value
        }
    }

    @Override
    public void J() {
    }

    @Override
    public void K() {
    }

    @Override
    public void L() {
    }

    @Override
    public void startHeartRateBpm(Attributes attributes) {
        // A plain flag, not a depth counter, so the first endHeartRateBpm clears it even inside
        // nested elements.
        collecting = true;
    }

    @Override
    public void heartRateValue(String text, Attributes attributes) {
        // All three conditions must hold. Values outside a HeartRateBpm element are ignored.
        if (text == null || current == null || !collecting) {
            return;
        }
        try {
            // Same trim-and-parse rule as cadence; a bad value is dropped.
            current.setHeartRate(Integer.parseInt(text.trim()));
        } catch (NumberFormatException ignored) {
            // ignore invalid value
        }
    }

    @Override
    public void activityName(String text, Attributes attributes) {
        // Text goes to the activity as it is, including null.
        activity.setName(text);
    }

    @Override
    public void P(Attributes attributes) {
    }

    @Override
    public void Q(Attributes attributes) {
        // Starts a new segment in the same way as startLap.
        activity.newSegment();
    }

    @Override
    public void endTrackpoint() {
        // Only items for which hasNoPosition() returns false are added. Clearing current makes later text
        // outside an item be ignored.
        if (current != null && !current.hasNoPosition()) activity.addPoint(current);
        // Runs even when the point was dropped, so its readings never leak into the next point.
        current = null;
    }

    @Override
    public void S(Attributes attributes) {
    }

    @Override
    public void longitudeDegrees(String text, Attributes attributes) {
        // Longitude is passed on as raw text; any conversion happens in TcxTrackpoint.
        if (current != null) current.setLongitude(text);
    }

    @Override
    public void U() {
    }

    @Override
    public void V(String namespace, Attributes attributes) {
    }

    @Override
    public void W() {
    }

    @Override
    public void X(String namespace, Attributes attributes) {
    }

    @Override
    public void endHeartRateBpm() {
        // Heart-rate text after this point is ignored until the next startHeartRateBpm.
        collecting = false;
    }

    @Override
    public void Z(String namespace, Attributes attributes) {
    }

    @Override
    public void a(String namespace, Attributes attributes) {
    }

    @Override
    public void a0(Attributes attributes) {
    }

    @Override
    public void b(Attributes attributes) {
    }

    @Override
    public void b0(String namespace, Attributes attributes) {
    }

    @Override
    public void c(String namespace, Attributes attributes) {
    }

    @Override
    public void c0(String namespace, Attributes attributes) {
    }

    @Override
    public void d(String namespace, Attributes attributes) {
    }

    @Override
    public void d0(String namespace, Attributes attributes) {
    }

    @Override
    public void e(String namespace, Attributes attributes) {
    }

    @Override
    public void e0(Attributes attributes) {
    }

    @Override
    public void latitudeDegrees(String text, Attributes attributes) {
        // Latitude is passed on as raw text, like longitude.
        if (current != null) current.setLatitude(text);
    }

    @Override
    public void f0() {
    }

    @Override
    public void g(String namespace, Attributes attributes) {
    }

    @Override
    public void g0(String namespace, Attributes attributes) {
    }

    @Override
    public void h(Attributes attributes) {
    }

    @Override
    public void startTrackpoint(Attributes attributes) {
        // Replaces any unfinished item. An item without a matching endTrackpoint is never added to
        // the activity.
        current = new TcxTrackpoint();
    }

    @Override
    public void i(String namespace, Attributes attributes) {
    }

    @Override
    public void i0() {
    }

    @Override
    public void startCourse() {
        // Sets activity.setCourse(true). Nothing in this handler sets it back.
        activity.setCourse(true);
    }

    @Override
    public void j0(String namespace, Attributes attributes) {
    }

    @Override
    public void startTrack(Attributes attributes) {
        // Each track starts its own segment, as each lap does.
        activity.newSegment();
    }

    @Override
    public void k0(String namespace, Attributes attributes) {
    }

    @Override
    public void l(Attributes attributes) {
    }

    public TcxActivity getActivity() {
        return activity;
    }

    @Override
    public void m(String uri, Attributes attributes) {
    }

    @Override
    public void n(String namespaceURI, Attributes attributes) {
    }

    @Override
    public void altitudeMeters(String text, Attributes attributes) {
        // Null text or no open point skips the update; otherwise the same trim-and-parse rule as
        // distance applies.
        if (text != null && current != null) try {
            current.setAltitude(Float.parseFloat(text.trim()));
        } catch (NumberFormatException ignored) {
            // ignore invalid value
        }
    }

    @Override
    public void p(String namespace, Attributes attributes) {
    }

    @Override
    public void sensorState(String text, Attributes attributes) {
        // Sensor state is stored untrimmed, including null.
        if (current != null) current.setSensorState(text);
    }

    @Override
    public void r(String namespace, Attributes attributes) {
    }

    @Override
    public void s(String namespace, Attributes attributes) {
    }

    @Override
    public void t(String namespace, Attributes attributes) {
    }

    @Override
    public void u(String namespace, Attributes attributes) {
    }

    @Override
    public void v() {
    }

    @Override
    public void w(Attributes attributes) {
    }

    @Override
    public void x(Attributes attributes) {
    }

    @Override
    public void y() {
    }

    @Override
    public void z(String namespace, Attributes attributes) {
    }
}
