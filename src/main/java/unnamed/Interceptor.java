package unnamed;

/**
 * Sees, and may change, each request and response of an API client (an OkHttp interceptor).
 */
public interface Interceptor extends okhttp3.Interceptor {
}
