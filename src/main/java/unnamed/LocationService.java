package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Looper;

import com.github.petr_s.nmea.MyLocation;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmapsbeta.R;

import java.util.List;

/**
 * The device's position: while started it listens to the GPS provider (or to the external
 * Bluetooth GPS), keeps the last fix and posts each one as a LocationEvent on the app's event bus
 * (with the average speed since start and the distance from the previous fix); NMEA sentences go
 * to the GNSS listener (the sky view).
 */
public class LocationService implements android.location.LocationListener, BarometerSensor.BarometerObserver {
    public static LocationService instance;

    /** Receives the raw GNSS data while the sky view is open. */
    public interface GnssListener {
        void onLocation(MyLocation location);

        void onNmeaMessage(String message);

        void onSatelliteStatus(List<SatelliteInfo> satellites, float hdop, float vdop, float pdop,
                               com.github.petr_s.nmea.NMEAParser.c_2 gga, int usedInFixCount);
    }

    public Location lastLocation;
    public GnssListener gnssListener;
    /** The altitude and speed of the last fix, as the dashboard and the statistics drawer show them. */
    public final DataRegistry.DataField altitudeField = new DataRegistry.DataField(DataRegistry.DataKeys.ALTITUD);
    public final DataRegistry.DataField speedField = new DataRegistry.DataField(DataRegistry.DataKeys.VELOCIDAD);
    public boolean running;
    public long startTime;
    public double distance;
    private boolean newSession;
    public final OnNmeaMessageListener nmeaListener = (message, timestamp) -> {
        GnssListener l = gnssListener;
        if (l != null) l.onNmeaMessage(message);
    };

    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    public LocationManager locationManager() {
        return (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts listening to the GPS (the logging service calls it); false without permission or GPS. */
    @SuppressLint("MissingPermission")
    public synchronized boolean start() {
        if (running) return true;
        LocationManager lm = locationManager();
        if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return false;
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
            lm.addNmeaListener(nmeaListener, null);
        } catch (SecurityException e) {
            return false;
        }
        running = true;
        newSession = true;
        startTime = System.currentTimeMillis();
        distance = 0;
        startBarometer();
        return true;
    }

    /** The device's barometer while "gps_barometer" is set: its altitude replaces the GPS one. */
    public BarometerSensor barometer;

    private void startBarometer() {
        if (Aplicacion.instance.config.gpsBarometer && BarometerSensor.hasSupport()) {
            barometer = BarometerSensor.getMySensorManager();
            barometer.register(this);
        }
    }

    /**
     * Starts listening to the external Bluetooth GPS with this address instead: GpsManager reads its
     * NMEA sentences and hands the fixes here; false when the device has no Bluetooth or it is off.
     */
    public synchronized boolean startExternal(String address) {
        if (running) return true;
        if (BluetoothService.isBTEnabled() != 0) return false;
        GpsManager gps = GpsManager.getGpsManager();
        externalAddress = address;
        gps.connect(address, externalState);
        gps.requestLocationUpdates(true, 1000L, 0f, this, Looper.getMainLooper());
        external = running = true;
        newSession = true;
        startTime = System.currentTimeMillis();
        distance = 0;
        startBarometer();
        return true;
    }

    public boolean external;
    public String externalAddress;
    public final Handler externalState = new Handler(Looper.getMainLooper(), this::onExternalState);

    /**
     * The external GPS's connection (GpsManager's messages): a lost one is connected again; one that
     * cannot be made sounds the alarm ("app_ringtone") while recording and is tried again in 30 s when
     * "gps_extretry" is set, else the internal GPS goes on; without recording the positions stop.
     */
    public boolean onExternalState(Message msg) {
        if (!external) return true;
        Aplicacion app = Aplicacion.instance;
        if (msg.what == GpsManager.MSG_CONNECTION_LOST) {
            app.showMessage(R.string.bt_con_lost, 1);
            if (BluetoothService.isBTEnabled() == 0) GpsManager.getGpsManager().connect(externalAddress, externalState);
        } else if (msg.what == GpsManager.MSG_UNABLE_CONNECT) {
            app.showMessage(R.string.bt_not_con, 1);
            if (!TrackLogger.getInstance().recording) {
                stop();
            } else if (app.config.gpsExtRetry) {
                AlertUtils.playAlarm(app.config.notes);
                app.showMessage(R.string.bt_con_lost_plus, 1);
                externalState.sendEmptyMessageDelayed(GpsManager.MSG_CONNECTION_LOST, 30000);
            } else {
                AlertUtils.playAlarm(app.config.notes);
                stop();
                start();
            }
        }
        return true;
    }

    public synchronized void stop() {
        if (!running) return;
        LocationManager lm = locationManager();
        if (external) {
            GpsManager.getGpsManager().removeUpdates(this);
            GpsManager.getGpsManager().disconnect();
            external = false;
        } else if (lm != null) {
            lm.removeUpdates(this);
            lm.removeNmeaListener(nmeaListener);
        }
        if (barometer != null) barometer.unregister(this);
        barometer = null;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isEnabled() {
        return running;
    }

    public void setGnssListener(GnssListener listener) {
        this.gnssListener = listener;
        // The listener's satellites, DOPs and fixes come from the GNSS status and NMEA (GnssFeed).
        if (gnssFeed != null) gnssFeed.stop();
        gnssFeed = listener != null ? GnssFeed.start(locationManager(), listener) : null;
    }

    public GnssFeed gnssFeed;

    /**
     * The last fix received; when there is none and anyProvider is set, the last position the
     * system knows (GPS, then network).
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation(boolean anyProvider) {
        Location loc = lastLocation;
        if (loc != null || !anyProvider) return loc;
        LocationManager lm = locationManager();
        if (lm == null) return null;
        try {
            loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            loc = null;
        }
        return loc;
    }

    public Location getLastKnownLocation(boolean anyProvider) {
        return getLastLocation(anyProvider);
    }

    public Location getLocation(boolean anyProvider) {
        return getLastLocation(anyProvider);
    }

    public Location lastLocation(boolean anyProvider) {
        return getLastLocation(anyProvider);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (barometer != null) location.setAltitude(barometer.getAlt());
        Location previous = newSession ? null : lastLocation;
        newSession = false;
        double step = previous == null ? 0 : previous.distanceTo(location);
        distance += step;
        lastLocation = location;
        double seconds = (System.currentTimeMillis() - startTime) / 1000.0;
        double averageSpeed = seconds > 0 ? distance / seconds : 0;
        int satellites = location.getExtras() != null ? location.getExtras().getInt("satellites", 0) : 0;
        Aplicacion.instance.progressNotifier.post(new LocationEvent(location, averageSpeed, step, satellites));
        AppConfig c = Aplicacion.instance.config;
        altitudeField.value = location.hasAltitude() ? String.format(Aplicacion.systemLocale, "%,.0f", c.altitudeFactor * location.getAltitude()) : "";
        altitudeField.suffix = c.altitudeUnit;
        speedField.value = c.speedScale.format(location.getSpeed());
        speedField.suffix = c.speedUnit;
        Aplicacion.instance.broadcaster.publishAll(altitudeField, speedField);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
