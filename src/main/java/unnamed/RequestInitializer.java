package unnamed;

import java.io.IOException;

/**
 * Prepares each request of an API client before it is sent (for example adds credentials).
 */
public interface RequestInitializer {
    void initialize(ApiRequest request) throws IOException;
}
