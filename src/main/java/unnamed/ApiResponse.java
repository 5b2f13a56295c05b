package unnamed;

/**
 * The answer to an {@link ApiRequest}: its HTTP status code.
 */
public class ApiResponse {
    public final int statusCode;

    public ApiResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
