package unnamed;

import java.io.IOException;

/**
 * Runs just before a request is sent, on every attempt.
 */
public interface RequestInterceptor {
    void initialize(ApiRequest request) throws IOException;
}
