package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A KML NetworkLink: a layer whose content is fetched from a remote address (href) and fetched
 * again as the link asks: once on load (onChange), every refreshInterval ms (onInterval), or when
 * the view stops moving (onStop). The view's centre is sent through the link's viewFormat ([lookatLon], [lookatLat]).
 * Subclasses may run another search in {@link #runSearch()}. After each run the listener is told.
 */
public class NetworkLink extends Track {

    /** When the link's content is fetched again (KML refreshMode). */
    public enum RefreshMode { onChange, onInterval, onExpire, onStop }

    /** When a change of the view fetches the content again (KML viewRefreshMode). */
    public enum ViewRefreshMode { never, onStop, onRequest, onRegion, onChange }

    /** Told after each refresh, to redraw the waypoints of the followed route. */
    public interface Listener {
        void onLinkUpdated(NetworkLink link);
    }

    /** Told after each refresh, to rebuild the overlay group showing the link. */
    public interface UpdateListener {
        void updateGroup(NetworkLink link);
    }

    public final String href;
    public final String viewFormat;
    public final RefreshMode refreshMode;
    public final ViewRefreshMode viewRefreshMode;
    // smallest gap between two fetches, ms
    public final long networkRefreshInterval;
    // gap between timed fetches, ms; Long.MAX_VALUE for none
    public final long refreshInterval;

    public volatile boolean cancelled;
    public volatile double centerLatitude;
    public volatile double centerLongitude;
    public long lastRun;

    private Listener listener;
    private UpdateListener updateListener;

    public NetworkLink(String name, String href, ViewRefreshMode viewRefreshMode, RefreshMode refreshMode, String viewFormat,
                       long networkRefreshInterval, long refreshInterval) {
        super(name, new java.util.Date());
        this.href = href;
        this.viewFormat = viewFormat;
        this.refreshMode = refreshMode;
        this.viewRefreshMode = viewRefreshMode;
        this.networkRefreshInterval = networkRefreshInterval;
        this.refreshInterval = refreshInterval;
    }

    public NetworkLink(String name, String href, RefreshMode refreshMode, ViewRefreshMode viewRefreshMode, String viewFormat,
                       long networkRefreshInterval, long refreshInterval) {
        this(name, href, viewRefreshMode, refreshMode, viewFormat, networkRefreshInterval, refreshInterval);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    /** True when a stop of the view should fetch the content again. */
    public boolean refreshesOnViewStop() {
        return viewRefreshMode == ViewRefreshMode.onStop || refreshMode == RefreshMode.onStop;
    }

    /** Moves the view centre used by the next search. */
    public void setCenter(double latitude, double longitude) {
        centerLatitude = latitude;
        centerLongitude = longitude;
    }

    public void setItems(List<? extends MapOverlayItem> items) {
        setMarkers(new ArrayList<>(items));
    }

    /**
     * Fetches href (with the view parameters when the link has a viewFormat), parses the KML or
     * KMZ answer and takes its waypoints and segments. A failed fetch leaves the content as it was.
     */
    public void runSearch() {
        if (cancelled || href == null || href.isEmpty()) return;
        String url = href;
        if (viewFormat != null && !viewFormat.isEmpty()) {
            String params = viewFormat
                    .replace("[lookatLon]", String.format(Locale.US, "%.6f", centerLongitude))
                    .replace("[lookatLat]", String.format(Locale.US, "%.6f", centerLatitude));
            url = url + (url.contains("?") ? "&" : "?") + params;
        }
        try (HttpResponse response = HttpUtil.createClientForUrl(url, 15000L, 60000L, null, null)
                .newCall(HttpUtil.buildUrlRequest(url, null, null)).execute()) {
            if (!response.isSuccessful() || response.body() == null) return;
            MediaType type = response.body().contentType();
            boolean kmz = url.toLowerCase(Locale.US).endsWith(".kmz")
                    || (type != null && type.subtype().contains("kmz"));
            KmlParser parser = new KmlParser();
            Track track = kmz ? parser.parseKmz(url, response.body().byteStream())
                    : parser.parseKmlFile(url, response.body().byteStream());
            if (track == null || cancelled) return;
            setMarkers(track.getMarkers());
            setSegments(track.getSegments());
        } catch (Exception e) {
            return;
        }
        Aplicacion.instance.runOnMainThread(this::refresh);
    }

    /** Tells the listeners that the content changed. */
    public void refresh() {
        if (listener != null) listener.onLinkUpdated(this);
        if (updateListener != null) updateListener.updateGroup(this);
    }
}
