package unnamed;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs a Retrofit call on the calling thread and gives its body; an HTTP error or a network
 * failure is thrown as an unchecked exception.
 */
public class CallExecutor {

    public <T> T execute(Call<T> call) {
        try {
            Response<T> response = call.execute();
            if (!response.isSuccessful()) throw new RuntimeException(new HttpRequestException(response.code()));
            return response.body();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
