package unnamed;

import okhttp3.Credentials;

/**
 * Builds the value of an HTTP Basic Authorization header.
 */
public abstract class CredentialsUtil {
    public static String basic(String user, String password) {
        return Credentials.basic(user, password == null ? "" : password);
    }
}
