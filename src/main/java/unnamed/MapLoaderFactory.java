package unnamed;

public class MapLoaderFactory {
}
