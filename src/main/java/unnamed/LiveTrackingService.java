package unnamed;

import android.location.Location;

/**
 * Base of the services that send the user's position to a web tracking server while they run.
 * Each new fix from the location events is handed to the {@link LocationSender}, at most once per
 * {@link #interval} ms, on a background thread. Subclasses read their settings, build the sender
 * and keep their run state.
 */
public abstract class LiveTrackingService extends AbstractTrackController implements LocationListener2 {

    /** Sends one position; true when the server took it. */
    public interface LocationSender {
        boolean send(Location location);
    }

    public ControllerRegistry controller;
    public String stateKey;
    public String url;
    public long interval;
    public LocationSender sender;
    public long lastSent;
    public volatile boolean sending;

    public LiveTrackingService() {
    }

    public abstract void createSender();

    public abstract int getNotificationId();

    public abstract void saveStateAsync();

    public void onStarted() {
    }

    public void onStopped() {
    }

    @Override
    public void onStart(Object... args) {
        super.onStart(args);
        loadPreferences();
        createSender();
        lastSent = 0;
        EventBus.subscribe(LocationEvent.TYPE, this);
        onStarted();
        saveStateAsync();
    }

    @Override
    public void onStop() {
        EventBus.unsubscribe(LocationEvent.TYPE, this);
        super.onStop();
        onStopped();
        saveStateAsync();
    }

    @Override
    public void onLocationEvent(LocationEvent event) {
        if (state != ServiceStateValue.STARTED || sender == null || event.location == null || sending) return;
        long now = System.currentTimeMillis();
        if (now - lastSent < interval) return;
        lastSent = now;
        final LocationSender s = sender;
        final Location location = event.location;
        sending = true;
        app.mainExecutor.submit(() -> {
            try {
                s.send(location);
            } finally {
                sending = false;
            }
        });
    }
}
