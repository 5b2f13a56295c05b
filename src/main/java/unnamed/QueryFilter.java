package unnamed;

/**
 * A POI query's filter for TrackQuery.queryCollection: handler (may be null) is told when the
 * results of a query are ready.
 */
public class QueryFilter {
    public EventHandler handler;

    public QueryFilter(EventHandler handler) {
        this.handler = handler;
    }
}
