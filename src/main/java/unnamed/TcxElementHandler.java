/*
 * Receives a TCX document's events in document order from TcxHandler: start callbacks fire when an
 * element opens, the end and text callbacks when it closes, and every text callback gets the
 * trimmed element text with null attributes.
 */
package unnamed;

import org.xml.sax.Attributes;

/**
 * Callbacks of the TCX reader ({@link TcxHandler}), one per element it recognises: element starts
 * get the attributes (and the namespace where the element may carry one), text elements get the
 * text. TcxHandler does not call the callbacks that are still named by a letter.
 */
public interface TcxElementHandler {
    void A(String namespace, Attributes attributes);

    void B(String namespace, Attributes attributes);

    /**
     * Called only for a Time whose parent element is Trackpoint; a Time anywhere else never
     * reaches it.
     */
    void time(String text, Attributes attributes);

    /**
     * Called only for a Cadence whose parent is Trackpoint; any other Cadence is ignored.
     */
    void cadence(String text, Attributes attributes);

    void E();

    void F(String namespace, Attributes attributes);

    void G();

    void startLap(Attributes attributes);

    /**
     * Called only for a DistanceMeters inside a Trackpoint, so a Lap's DistanceMeters never
     * arrives here.
     */
    void distanceMeters(String text, Attributes attributes);

    void J();

    void K();

    void L();

    void startHeartRateBpm(Attributes attributes);

    /**
     * Gets the text of a Value whose parent is HeartRateBpm, so it arrives between
     * startHeartRateBpm and endHeartRateBpm.
     */
    void heartRateValue(String text, Attributes attributes);

    /**
     * Gets either the Id of an Activity or the Name of a Course, so it can fire once for each
     * activity or course in a file.
     */
    void activityName(String text, Attributes attributes);

    void P(Attributes attributes);

    void Q(Attributes attributes);

    void endTrackpoint();

    void S(Attributes attributes);

    /**
     * Called for every LongitudeDegrees whatever its parent; latitudeDegrees, altitudeMeters and
     * sensorState are likewise not filtered by parent.
     */
    void longitudeDegrees(String text, Attributes attributes);

    void U();

    void V(String namespace, Attributes attributes);

    void W();

    void X(String namespace, Attributes attributes);

    void endHeartRateBpm();

    void Z(String namespace, Attributes attributes);

    void a(String namespace, Attributes attributes);

    void a0(Attributes attributes);

    void b(Attributes attributes);

    void b0(String namespace, Attributes attributes);

    void c(String namespace, Attributes attributes);

    void c0(String namespace, Attributes attributes);

    void d(String namespace, Attributes attributes);

    void d0(String namespace, Attributes attributes);

    void e(String namespace, Attributes attributes);

    void e0(Attributes attributes);

    void latitudeDegrees(String text, Attributes attributes);

    void f0();

    void g(String namespace, Attributes attributes);

    void g0(String namespace, Attributes attributes);

    void h(Attributes attributes);

    /**
     * Called as each Trackpoint opens, before any of its child texts; endTrackpoint follows after
     * all of them.
     */
    void startTrackpoint(Attributes attributes);

    void i(String namespace, Attributes attributes);

    void i0();

    /**
     * Unlike the other start callbacks it is given no attributes.
     */
    void startCourse();

    void j0(String namespace, Attributes attributes);

    void startTrack(Attributes attributes);

    void k0(String namespace, Attributes attributes);

    void l(Attributes attributes);

    void m(String uri, Attributes attributes);

    void n(String namespaceURI, Attributes attributes);

    void altitudeMeters(String text, Attributes attributes);

    void p(String namespace, Attributes attributes);

    void sensorState(String text, Attributes attributes);

    void r(String namespace, Attributes attributes);

    void s(String namespace, Attributes attributes);

    void t(String namespace, Attributes attributes);

    void u(String namespace, Attributes attributes);

    void v();

    void w(Attributes attributes);

    void x(Attributes attributes);

    void y();

    void z(String namespace, Attributes attributes);
}
