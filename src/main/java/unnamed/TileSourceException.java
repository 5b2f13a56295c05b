package unnamed;

/**
 * A tile source could not be opened or read.
 */
public class TileSourceException extends Exception {

    public TileSourceException(String message) {
        super(message);
    }

    public TileSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
