package unnamed;

import java.util.ArrayList;

/**
 * The map of the vector (VTM) map view: its layers, its base map and its theme. The GL renderer
 * is inert here, so nothing is drawn; the map keeps what it is given.
 */
public class OscimMap {

    private final ArrayList<MapItem> layers = new ArrayList<>();
    private AbstractLayerConfig baseMap;
    private ThemeHandle theme;
    private int updates;

    public ArrayList<MapItem> layers() {
        return layers;
    }

    /** Sets the source of the base tiles; the layer drawing them (none with the inert renderer). */
    public BaseTileLayer setBaseMap(AbstractLayerConfig source) {
        this.baseMap = source;
        updateMap();
        return null;
    }

    public AbstractLayerConfig getBaseMap() {
        return baseMap;
    }

    public void setTheme(ThemeHandle theme, boolean allLayers) {
        this.theme = theme;
        updateMap();
    }

    public ThemeHandle getTheme() {
        return theme;
    }

    /** Asks for a redraw. */
    public void updateMap() {
        updates++;
    }
}
