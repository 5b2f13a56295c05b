package unnamed;

/**
 * The projection of the map being shown (latitude/longitude to map pixels), with access to the
 * datum in use.
 */
public interface MapProjection extends CoefficientProvider {

    /**
     * The datum chosen for coordinates; WGS 84 when the current one is not a named datum.
     */
    static Datum currentDatum() {
        CoordinateSystem cs = MapSource.getCurrentDatum();
        return cs instanceof Datum ? (Datum) cs : DatumRegistry.defaultDatum;
    }
}
