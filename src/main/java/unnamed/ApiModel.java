package unnamed;

/**
 * An OAuth access token as exchanged with web APIs; it prints as the bare token text.
 */
public class ApiModel {
    public final String token;

    public ApiModel(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
