package unnamed;

/**
 * Where a saved search looks (its name, such as a service or a layer).
 */
public class SearchSource {
    public final String name;

    public SearchSource(String name) {
        this.name = name;
    }
}
