package unnamed;

import java.util.List;

/**
 * A place search by name: free text, category keys and the largest number of results.
 */
public class SearchRequest {
    private final String query;
    private final List<String> categories;
    private final int limit;

    public SearchRequest(String query, List<String> categories, int limit) {
        this.query = query;
        this.categories = categories;
        this.limit = limit;
    }

    public String query() {
        return query;
    }

    public List<String> categories() {
        return categories;
    }

    public int limit() {
        return limit;
    }
}
