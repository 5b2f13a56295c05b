package unnamed;

/**
 * Maps written into an OruxMaps calibration file.
 */
public class MapCatalog {

    /** One layer of the written map: the source map and the index of its level. */
    public static class Entry {
        public final MapSource map;
        public final int layerIndex;

        public Entry(MapSource map, int layerIndex) {
            this.map = map;
            this.layerIndex = layerIndex;
        }
    }
}
