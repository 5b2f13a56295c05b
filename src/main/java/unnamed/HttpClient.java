/*
 * Wraps OkHttp so callers use the app's HttpRequest, HttpCall and Authenticator types: two
 * builders gather settings on an OkHttpClient.Builder, build hands that builder to the client, and
 * newCall unwraps a request and wraps the resulting OkHttp call.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP client: an OkHttp client that also takes the app's own request type.
 */
public class HttpClient extends OkHttpClient {

    public HttpClient(OkHttpClient.Builder builder) {
        super(builder);
    }

    public HttpCall newCall(HttpRequest request) {
        // request.request is an OkHttp Request, so this calls OkHttpClient's own newCall, not
        // itself.
        return new HttpCall(newCall(request.request));
    }

    /**
     * Answers an authentication challenge with a new request, or null to give up.
     */
    public interface Authenticator {
        /**
         * Returning null makes OkHttp give up and hand the failing response back to the caller.
         */
        HttpRequest authenticate(HttpRoute route, HttpResponse response) throws IOException;
    }

    /** Builder used for API clients: interceptors only. */
    public static class Builder {
        /**
         * Each builder owns its own OkHttp builder; build may be called again and gives a client
         * with the settings gathered so far.
         */
        public final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public Builder() {
        }

        public Builder addInterceptor(okhttp3.Interceptor interceptor) {
            builder.addInterceptor(interceptor);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(builder);
        }
    }

    /** Builder used for plain transfers: TLS, timeouts and credentials. */
    public static class ClientBuilder {
        public final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public ClientBuilder() {
        }

        public ClientBuilder addInterceptor(okhttp3.Interceptor interceptor) {
            builder.addInterceptor(interceptor);
            return this;
        }

        public ClientBuilder sslSocketFactory(SSLSocketFactory factory, X509TrustManager trustManager) {
            builder.sslSocketFactory(factory, trustManager);
            return this;
        }

        public ClientBuilder hostnameVerifier(HostnameVerifier verifier) {
            builder.hostnameVerifier(verifier);
            return this;
        }

        /**
         * The call timeout bounds the whole exchange, while the connect, read and write timeouts
         * each bound one step.
         */
        public ClientBuilder callTimeout(long timeout, TimeUnit unit) {
            builder.callTimeout(timeout, unit);
            return this;
        }

        public ClientBuilder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public ClientBuilder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public ClientBuilder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public ClientBuilder authenticator(Authenticator authenticator) {
            // Adapts the app's Authenticator to OkHttp's: the failing response is wrapped, a new
            // empty HttpRoute is passed rather than OkHttp's route, and the returned request is
            // unwrapped, with null passed through.
            builder.authenticator((route, response) -> {
                HttpRequest next = authenticator.authenticate(new HttpRoute(), new HttpResponse(response));
                return next == null ? null : next.request;
            });
            return this;
        }

        public HttpClient build() {
            return new HttpClient(builder);
        }
    }
}
