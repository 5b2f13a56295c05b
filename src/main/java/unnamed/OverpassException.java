/*
 * Carries only a message, passed to AppException; it adds no fields or behaviour.
 */
package unnamed;

public class OverpassException extends AppException {
    public OverpassException (String message) {
        super(message);
    }
}
