package unnamed;

public interface MapLayerListener {
}
