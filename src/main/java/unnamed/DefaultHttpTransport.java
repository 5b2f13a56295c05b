package unnamed;

/**
 * The HTTP transport of API clients: it sends their requests with the app's {@link HttpClient}.
 */
public class DefaultHttpTransport {
    public final HttpClient client;

    public DefaultHttpTransport() {
        client = new HttpClient.Builder().build();
    }
}
