package unnamed;

public interface MapLayerCallback {
}
