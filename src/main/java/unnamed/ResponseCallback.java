package unnamed;

import java.io.IOException;

/** Receives the outcome of an asynchronous call. */
public interface ResponseCallback {

    /**
     * Called with the response of the call.
     *
     * @param call the call
     * @param response the response
     */
    void onResponse(HttpCall call, HttpResponse response);

    /**
     * Called when the call failed.
     *
     * @param call the call
     * @param e the exception that caused the failure
     */
    void onFailure(HttpCall call, IOException e);
}
