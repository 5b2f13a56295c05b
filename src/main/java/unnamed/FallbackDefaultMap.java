package unnamed;

/** The entry shown before any map is loaded when the blank world map is not used: no levels. */
public final class FallbackDefaultMap {
    private FallbackDefaultMap() {
    }

    public static MapSource create() {
        MapSource map = new MapSource();
        map.setName("");
        map.setLayerKind(MapSource.LayerKind.BLANCO);
        return map;
    }
}
