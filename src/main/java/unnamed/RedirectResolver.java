package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds where an HTTP redirect points.
 */
public class RedirectResolver {

    /** The absolute target of the redirect answered for the URL, or null when there is none. */
    public static String resolve(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(12000);
            c.setReadTimeout(12000);
            String location = c.getHeaderField("Location");
            return location == null ? null : new URL(new URL(url), location).toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
