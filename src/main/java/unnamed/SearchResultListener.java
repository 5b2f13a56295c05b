package unnamed;

/**
 * Receives the settings search hit the user picked.
 */
public interface SearchResultListener {
    void onSearchResultClicked(SearchResult result);
}
