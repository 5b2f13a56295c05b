package unnamed;

/**
 * A cursor over the POIs of an open POI file (TrackQuery.createCursor); it keeps the reader it
 * walks.
 */
public class TrackCursor {
    public final TrackReader reader;

    public TrackCursor(TrackReader reader) {
        this.reader = reader;
    }
}
