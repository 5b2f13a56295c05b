package unnamed;

/**
 * One term of a saved search.
 */
public class SearchItem {
    public final String text;

    public SearchItem(String text) {
        this.text = text;
    }
}
