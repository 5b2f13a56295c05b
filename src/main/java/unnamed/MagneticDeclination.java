/*
 * Keeps one cached declination behind a synchronized getter. Each call looks up the freshest
 * last-known fix and asks GeomagneticModel again only when nothing is cached yet, the value is
 * older than MAX_AGE or the fix is more than 10 km from the one last used. With no fix or no
 * model, the previous value is returned, which is 0 until a first computation.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Date;

/**
 * Magnetic declination (degrees, east positive) at the last known position, from the geomagnetic
 * model. It is computed again after ten minutes or a move of more than 10 km; with no known
 * position it is 0.
 */
public final class MagneticDeclination {
    private static final MagneticDeclination INSTANCE = new MagneticDeclination();
    private static final long MAX_AGE = 600000L;

    private double declination;
    private long computedAt;
    private Location computedFor;

    private MagneticDeclination() {
    }

    public static MagneticDeclination getInstance() {
        return INSTANCE;
    }

    public synchronized double getDeclination() {
        Location loc = lastKnown();
        if (loc == null) return declination;
        long now = System.currentTimeMillis();
        // For example, a value computed at t=0 is computed again by a call at t=601000 ms, even if
        // the device has not moved.
        if (computedFor == null || now - computedAt > MAX_AGE || computedFor.distanceTo(loc) > 10000f) {
            GeomagneticModel model = GeomagneticModel.getInstance();
            // With no model nothing is stored, so the next call tries again.
            if (model != null) {
                declination = model.calculate(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), new Date(now)).declination;
                computedAt = now;
                computedFor = loc;
            }
        }
        return declination;
    }

    private static Location lastKnown() {
        try {
            LocationManager lm = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                // Compares fixes by their time, so the newest among all enabled providers wins.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        } catch (SecurityException e) {
            return null;
        }
    }
}
