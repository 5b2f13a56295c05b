package unnamed;

/**
 * Told when a map view's renderer changes (null when the view closed).
 */
public interface MapLayerCallback {

    void onRendererChanged(MapRenderer renderer);
}
