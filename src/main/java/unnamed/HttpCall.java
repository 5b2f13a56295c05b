package unnamed;

import java.io.IOException;

import okhttp3.Call;

/**
 * One prepared HTTP exchange of the app's client.
 */
public class HttpCall {
    public final Call call;

    public HttpCall(Call call) {
        this.call = call;
    }

    public HttpResponse execute() throws IOException {
        return new HttpResponse(call.execute());
    }

    public void cancel() {
        call.cancel();
    }
}
