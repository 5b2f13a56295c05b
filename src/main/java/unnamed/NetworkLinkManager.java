package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the searches of the registered network links off the main thread: once when a link is
 * registered, then every refreshInterval for links that refresh on a timer, and for every link that
 * refreshes on a view stop when the view stops at a new centre.
 */
public class NetworkLinkManager {
    private static NetworkLinkManager instance;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<NetworkLink, ScheduledFuture<?>> links = new ConcurrentHashMap<>();

    public static synchronized NetworkLinkManager getInstance() {
        if (instance == null) instance = new NetworkLinkManager();
        return instance;
    }

    public void register(NetworkLink link) {
        if (links.containsKey(link)) return;
        link.cancelled = false;
        ScheduledFuture<?> future;
        if (link.refreshMode == NetworkLink.RefreshMode.onInterval && link.refreshInterval > 0
                && link.refreshInterval < Long.MAX_VALUE) {
            long period = Math.max(link.refreshInterval, link.networkRefreshInterval);
            future = executor.scheduleWithFixedDelay(() -> run(link), 0, period, TimeUnit.MILLISECONDS);
        } else {
            future = executor.schedule(() -> run(link), 0, TimeUnit.MILLISECONDS);
        }
        links.put(link, future);
    }

    public void unregister(NetworkLink link) {
        link.cancelled = true;
        ScheduledFuture<?> future = links.remove(link);
        if (future != null) future.cancel(false);
    }

    /** The view stopped at a new centre: links that follow the view search there. */
    public void onViewStopped(double latitude, double longitude) {
        for (NetworkLink link : links.keySet()) {
            if (!link.refreshesOnViewStop()) continue;
            link.setCenter(latitude, longitude);
            executor.execute(() -> run(link));
        }
    }

    private void run(NetworkLink link) {
        if (link.cancelled) return;
        long now = System.currentTimeMillis();
        // Fetches closer together than the link allows are skipped.
        if (link.lastRun != 0 && now - link.lastRun < link.networkRefreshInterval) return;
        link.lastRun = now;
        try {
            link.runSearch();
        } catch (RuntimeException ignored) {
        }
    }
}
