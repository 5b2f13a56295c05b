package unnamed;

import java.io.IOException;

/**
 * Looks at an error answer; returns true when the request should be sent again.
 */
public interface UnsuccessfulResponseHandler {
    boolean handleUnsuccessful(ApiRequest request, ApiResponse response, boolean supportsRetry) throws IOException;
}
