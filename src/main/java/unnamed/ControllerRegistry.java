package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The background services (trackers, loggers) that are running: a service registers when it
 * starts, and reports ready once it has restored its saved state. Each service is held once.
 */
public final class ControllerRegistry {
    public static final List<ServiceState> running = new ArrayList<>();
    public static final List<ServiceState> ready = new ArrayList<>();

    private ControllerRegistry() {
    }

    public static synchronized void register(ServiceState service) {
        if (!running.contains(service)) running.add(service);
    }

    /** The service has restored its state; it counts as running too. */
    public static synchronized void onReady(ServiceState service) {
        register(service);
        if (!ready.contains(service)) ready.add(service);
    }
}
