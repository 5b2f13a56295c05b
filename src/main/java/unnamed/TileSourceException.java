package unnamed;

public class TileSourceException extends Exception {
}
