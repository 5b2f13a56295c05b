package unnamed;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;

/**
 * A token could not be had because Google Play services are missing or out of date.
 */
public class PlayServicesIOException extends AuthTokenIOException {
    public PlayServicesIOException(GooglePlayServicesAvailabilityException cause) {
        super(cause);
    }
}
