/*
 * Collects GNSS data for one listener from two platform sources. NMEA sentences of type GSA are
 * split here to refresh the three DOPs; all other sentences go to the NMEA parser, which calls
 * back with fixes, passed straight on, and with GGA records, which are kept. Each satellite status
 * report builds a new satellite list, counts the satellites used in the fix and sends the list
 * with whatever DOPs and GGA record came last. start registers both sources and stop removes them.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

import com.github.petr_s.nmea.MyLocation;
import com.github.petr_s.nmea.NMEAParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a {@link LocationService.GnssListener} (the sky view) while it is set: the satellites of
 * each GNSS status report, with the DOPs of the last GSA sentence and the last GGA record, and the
 * fixes read from the NMEA sentences (GGA, RMC).
 */
public class GnssFeed extends GnssStatus.Callback implements com.github.petr_s.nmea.NMEAHandler {

    private final LocationManager lm;
    private final LocationService.GnssListener listener;
    private final NMEAParser parser = new NMEAParser(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnNmeaMessageListener nmeaListener = (message, timestamp) -> onNmea(message);
    /**
     * -1 stands for not reported or unreadable; each value holds until the next GSA sentence.
     */
    private float hdop = -1f, vdop = -1f, pdop = -1f;
    private NMEAParser.c_2 gga;

    private GnssFeed(LocationManager lm, LocationService.GnssListener listener) {
        this.lm = lm;
        this.listener = listener;
    }

    /** Starts feeding the listener; without location permission only what arrives is passed on. */
    @SuppressLint("MissingPermission")
    public static GnssFeed start(LocationManager lm, LocationService.GnssListener listener) {
        GnssFeed feed = new GnssFeed(lm, listener);
        if (lm != null) {
            try {
                // Both callbacks use the main-looper handler, so they run on one thread and the
                // DOP and GGA fields need no locking; if this first call throws, the NMEA listener
                // is not added either.
                lm.registerGnssStatusCallback(feed, feed.handler);
                lm.addNmeaListener(feed.nmeaListener, feed.handler);
            } catch (SecurityException ignored) {
            }
        }
        return feed;
    }

    public void stop() {
        if (lm == null) return;
        lm.unregisterGnssStatusCallback(this);
        lm.removeNmeaListener(nmeaListener);
    }

    /** One NMEA sentence: DOPs from GSA, fixes from GGA and RMC. */
    void onNmea(String sentence) {
        if (sentence == null) return;
        String s = sentence.trim();
        // In "$GPGSA,..." the talker id fills indexes 1 and 2, so the sentence type starts at
        // index 3 whatever the constellation.
        if (s.length() > 6 && s.startsWith("GSA,", 3)) {
            int star = s.indexOf('*');
            // Dropping the checksum and splitting with limit -1 keep empty fields, so positions
            // are fixed: 0 is the sentence id, 1 and 2 the mode and fix type, 3..14 twelve
            // satellite slots, and 15..17 PDOP, HDOP and VDOP.
            String[] f = (star >= 0 ? s.substring(0, star) : s).split(",", -1);
            if (f.length >= 18) {
                pdop = number(f[15]);
                hdop = number(f[16]);
                vdop = number(f[17]);
            }
            return;
        }
        parser.parse(s);
    }

    private static float number(String v) {
        try {
            return v.isEmpty() ? -1f : Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        List<SatelliteInfo> satellites = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            SatelliteInfo s = new SatelliteInfo(ConstellationType.fromId(status.getConstellationType(i)), status.getSvid(i), false);
            s.setSnr(status.getCn0DbHz(i));
            s.setElevation(status.getElevationDegrees(i));
            s.setAzimuth(status.getAzimuthDegrees(i));
            s.setHasAlmanac(status.hasAlmanacData(i));
            s.setHasEphemeris(status.hasEphemerisData(i));
            s.setUsedInFix(status.usedInFix(i));
            if (s.isUsedInFix()) used++;
            satellites.add(s);
        }
        listener.onSatelliteStatus(satellites, hdop, vdop, pdop, gga, used);
    }

    @Override
    public void onLocation(MyLocation location) {
        listener.onLocation(location);
    }

    @Override
    public void onGga(NMEAParser.c_2 record) {
        gga = record;
    }

    @Override
    public void onUnrecognized(String sentence) {
    }

    @Override
    public void onBadChecksum(int expected, int actual) {
    }
}
