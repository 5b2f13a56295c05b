package unnamed;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;

/**
 * An IOException caused by a failure to get a Google auth token.
 */
public class AuthTokenIOException extends IOException {
    public AuthTokenIOException(GoogleAuthException cause) {
        super(cause);
    }
}
