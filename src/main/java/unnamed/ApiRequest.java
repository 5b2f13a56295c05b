package unnamed;

import java.util.LinkedHashMap;

/**
 * A request of an API client: its headers and the hooks that run before sending it and on an
 * error answer.
 */
public class ApiRequest {
    public final Headers headers = new Headers();
    public RequestInterceptor interceptor;
    public UnsuccessfulResponseHandler unsuccessfulResponseHandler;

    public Headers getHeaders() {
        return headers;
    }

    public ApiRequest setInterceptor(RequestInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public ApiRequest setUnsuccessfulResponseHandler(UnsuccessfulResponseHandler handler) {
        this.unsuccessfulResponseHandler = handler;
        return this;
    }

    /** Header names and values. */
    public static class Headers extends LinkedHashMap<String, String> {
        public Headers setAuthorization(String value) {
            put("Authorization", value);
            return this;
        }
    }
}
