package unnamed;

public class UrlTileReader {
}
