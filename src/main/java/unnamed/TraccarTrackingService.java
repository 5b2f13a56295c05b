/*
 * A live-tracking service that sends locations to a Traccar server. `loadPreferences` fills the
 * URL, device id, credentials and interval. `createSender` builds a `TraccarLocationListener` from
 * those fields. `onStarted` and `onStopped` mirror activity into `app.config.traccarActive`.
 * Whether the tracker was active is kept in `stateStore` under `stateKey`, and `restoreState` uses
 * it to restart tracking on the main thread.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

public class TraccarTrackingService extends LiveTrackingService {

    public static LiveTrackingService getInstance() {
        return ServiceHolder.get();
    }

    public abstract static class ServiceHolder {
        /**
         * Created when `ServiceHolder` is first loaded, so `getInstance` returns the same instance
         * on every call.
         */
        public static final LiveTrackingService INSTANCE = new TraccarTrackingService();

        public static LiveTrackingService get() {
            return INSTANCE;
        }
    }
    
    public TraccarTrackingService() {
        // This key names the `stateStore` entry that `sendStateBroadcast` writes and
        // `restoreState` reads.
        stateKey = "ESTADO_TraccarLiveTrackingService";
    }

    public String traccarId;
    public String traccarUser;
    public String traccarPass;
    
    @Override
    public void createSender() {
        // Uses the fields set by `loadPreferences`, so it must run after that call. Otherwise the
        // URL and credentials are whatever was loaded before, or null.
        sender = new TraccarLocationListener(url, traccarId, traccarUser, traccarPass);
    }

    @Override
    public void onStarted() {
        app.config.traccarActive = true;
    }

    @Override
    public void onStopped() {
        app.config.traccarActive = false;
    }

    @Override
    public void loadPreferences() {
        final SharedPreferences prefs = PreferenceStore.getPreferences(app.config.preferencesName);
        url = prefs.getString("traccar_url", "http://demo.traccar.org:5055");
        traccarId = prefs.getString("traccar_id", "");
        // User and password default to null, not empty, and reach the HTTP client as they are.
        traccarUser = prefs.getString("traccar_user", null);
        traccarPass = prefs.getString("traccar_pass", null);
        // The delay is stored in seconds and converted to milliseconds, with a 15-second floor.
        // For example, 5 gives 5000, which is raised to 15000. The default of 60 gives 60000.
        interval = 1000L * PrefsHelper.getLong(prefs, "traccar_delay", 60L);
        if (interval < 15 * 1000L) {
            interval = 15 * 1000L;
        }
    }

    @Override
    public void saveStateAsync() {
        // The work runs on `app.mainExecutor` instead of the caller's thread.
        app.mainExecutor.submit(this::sendStateBroadcast);
    }

    private void sendStateBroadcast() {
        // Locks this instance, so the state read and the store write happen as one step against
        // other code that synchronizes on this instance.
        synchronized (TraccarTrackingService.this) {
            // Any state other than CREATED stores the flag, which is always true in this branch.
            // CREATED removes the entry, so `restoreState` will not restart.
            if (state != ServiceState.ServiceStateValue.CREATED) {
                final Bundle data = new Bundle();
                data.putBoolean("activo", state != ServiceState.ServiceStateValue.CREATED);
                stateStore.save(data, stateKey);
            } else {
                stateStore.remove(stateKey);
            }
        }
    }

    @Override
    public void restoreState(boolean refresh) {
        // A refresh discards the saved state and never restarts tracking.
        if (refresh) {
            stateStore.remove(stateKey);
            return;
        }
        /* Si quedó activo, reconectar / reiniciar */
        final BaseBundle state = stateStore.load(stateKey, null);
        if (state != null && state.getBoolean("activo", false)) {
            // Preferences are reloaded before restarting, so the sender is built from the current
            // settings.
            loadPreferences();
            app.runOnMainThread(this::startTracking);
        }
    }

    private void startTracking() {
        controller.register(this);
        if (app.config.resumeTracking) {
            resume();
        }
        // A tracker that is not running comes back paused. The state is then saved and a state
        // event is posted.
        if (state != ServiceState.ServiceStateValue.STARTED) {
            state = ServiceState.ServiceStateValue.PAUSED;
        }
        // Saves only after the state is settled, so the stored flag matches the final state.
        saveStateAsync();
        Aplicacion.instance.progressNotifier.post(new StateEvent(this));
    }

    @Override
    public ServiceState.LoggerType getLoggerType() {
        return ServiceState.LoggerType.TRACCARTRACKING;
    }
    
    @Override
    public int getNotificationId() { 
    	return 900;
    }

    public static class TraccarLocationListener implements LiveTrackingService.LocationSender {
        public final String url;
        public final String deviceId;
        public final String username;
        public final String password;

        public TraccarLocationListener(final String url, final String deviceId, final String username, final String password) {
            this.url = url;
            this.deviceId = deviceId;
            this.username = username;
            this.password = password;
        }

        @Override
        public boolean send(final Location location) {
            final BatteryStatus batteryStatus = new BatteryStatus();
            final Position position = new Position(deviceId, location, batteryStatus);
            // The device id, the location fix and a fresh battery reading are formatted into a
            // request URL. That URL is used both to configure the client and as the target of the
            // call.
            final String request = RequestFormatter.INSTANCE.formatRequest(url, position, null);
            // The two numbers are passed as-is to `createClientForUrl` together with the
            // credentials. The try-with-resources closes the response.
            try (HttpResponse response = HttpUtil.createClientForUrl(request, 6000L, 20000L, username, password)
                    .newCall(HttpUtil.buildUrlRequest(request, null, null))
                    .execute()) {
                return response.isSuccessful();
            } catch (Exception error) {
                // Any exception ends in false instead of propagating, so `send` returns true only
                // for a successful HTTP response.
                return false;
            }
        }
    }
}
