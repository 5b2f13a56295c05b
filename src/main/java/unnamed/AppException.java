package unnamed;

/**
 * An error of the app's own services (for example a failed POI search), with a message for the
 * user.
 */
public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
