/*
 * Wraps an OkHttp Request and its builder so callers work with the app's types; the builder's post
 * takes an HttpRequestBody and unwraps it.
 */
package unnamed;

import okhttp3.Request;

/**
 * An HTTP request of the app's client.
 */
public class HttpRequest {
    public final Request request;

    public HttpRequest(Request request) {
        this.request = request;
    }

    public String header(String name) {
        // With several headers of that name OkHttp returns the last one, and null when there is
        // none.
        return request.header(name);
    }

    public RequestBuilder newBuilder() {
        // Starts from a copy of this request's settings, so later changes leave this request as it
        // is.
        return new RequestBuilder(request.newBuilder());
    }

    @Override
    public String toString() {
        return request.toString();
    }

    public static class RequestBuilder {
        public final Request.Builder builder;

        public RequestBuilder() {
            this(new Request.Builder());
        }

        RequestBuilder(Request.Builder builder) {
            this.builder = builder;
        }

        public RequestBuilder url(String url) {
            builder.url(url);
            return this;
        }

        /**
         * addHeader keeps existing values of the name, while setHeader below replaces them all.
         */
        public RequestBuilder addHeader(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public RequestBuilder setHeader(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public RequestBuilder post(HttpRequestBody body) {
            builder.post(body.body);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(builder.build());
        }
    }
}
