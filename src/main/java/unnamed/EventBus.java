/*
 * Static shortcuts that forward posting, subscribing and unsubscribing to the bus held in
 * Aplicacion.instance.progressNotifier, so that field must be set before any call.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Static access to the application's event bus (Aplicacion.progressNotifier).
 */
public final class EventBus {

    /**
     * No instances; only the static methods are used.
     */
    private EventBus() {
    }

    public static void post(BaseEvent event) {
        Aplicacion.instance.progressNotifier.post(event);
    }

    public static void subscribe(BaseEvent.Type type, Object listener) {
        Aplicacion.instance.progressNotifier.register(type, listener);
    }

    public static void unsubscribe(BaseEvent.Type type, Object listener) {
        Aplicacion.instance.progressNotifier.unregister(type, listener);
    }
}
