/*
 * Callback that takes a SearchResult with a boolean hint and returns a boolean.
 */
package unnamed;

public interface ResultCallback3 {
    boolean onResult(SearchResult result, boolean hint);
}
