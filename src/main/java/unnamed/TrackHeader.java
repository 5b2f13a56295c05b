package unnamed;

/**
 * The header of a POI file read by TrackReader: count is the number of POIs it holds.
 */
public class TrackHeader {
    public final int count;

    public TrackHeader(int count) {
        this.count = count;
    }
}
