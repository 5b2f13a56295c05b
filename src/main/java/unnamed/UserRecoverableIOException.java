package unnamed;

import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * A token needs the user's action first (consent, sign-in); the cause holds the intent to show.
 */
public class UserRecoverableIOException extends AuthTokenIOException {
    public UserRecoverableIOException(UserRecoverableAuthException cause) {
        super(cause);
    }
}
