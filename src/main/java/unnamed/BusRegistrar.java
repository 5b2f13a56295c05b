package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The services that are working right now (following a route, logging sensors...): a service
 * registers when it starts its work and unregisters when it stops. Each is held once.
 */
public final class BusRegistrar {
    public static final List<ServiceState> active = new ArrayList<>();

    private BusRegistrar() {
    }

    public static synchronized void register(ServiceState service) {
        if (!active.contains(service)) active.add(service);
    }

    public static synchronized void unregister(ServiceState service) {
        active.remove(service);
    }

    /** Whether any service is working. */
    public static synchronized boolean hasActive() {
        return !active.isEmpty();
    }
}
