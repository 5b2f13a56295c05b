package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.SystemClock;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Feeds locations to the system as the GPS provider, through the location manager's test
 * provider (the app must be chosen as mock location app in the developer options; otherwise the
 * locations are dropped). shutdown removes the test provider.
 */
public class MockLocationProvider {
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;
    private final LocationManager lm;
    private boolean added;

    public MockLocationProvider() {
        lm = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean ensureProvider() {
        if (added) return true;
        if (lm == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                lm.addTestProvider(PROVIDER, new ProviderProperties.Builder()
                        .setHasAltitudeSupport(true).setHasSpeedSupport(true).setHasBearingSupport(true)
                        .setPowerUsage(ProviderProperties.POWER_USAGE_LOW).setAccuracy(ProviderProperties.ACCURACY_FINE).build());
            } else {
                lm.addTestProvider(PROVIDER, false, false, false, false, true, true, true, 1, 1);
            }
            lm.setTestProviderEnabled(PROVIDER, true);
            added = true;
        } catch (SecurityException | IllegalArgumentException e) {
            added = false;
        }
        return added;
    }

    /** Reports a location: degrees, metres, time in ms, speed m/s, bearing degrees, accuracy m. */
    public void setLocation(double latitude, double longitude, double altitude, long time, float speed, float bearing, float accuracy) {
        if (!ensureProvider()) return;
        Location loc = new Location(PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setAltitude(altitude);
        // A replayed track has old times: the fix is reported as taken now.
        loc.setTime(time > 0 && Math.abs(System.currentTimeMillis() - time) < 60_000 ? time : System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        loc.setSpeed(speed);
        loc.setBearing(bearing);
        loc.setAccuracy(accuracy);
        try {
            lm.setTestProviderLocation(PROVIDER, loc);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    public void shutdown() {
        if (!added || lm == null) return;
        try {
            lm.setTestProviderEnabled(PROVIDER, false);
            lm.removeTestProvider(PROVIDER);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        added = false;
    }
}
