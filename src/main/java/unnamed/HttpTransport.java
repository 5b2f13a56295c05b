package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts url-encoded forms (in a given charset, with Basic credentials) and hands each answer's text,
 * decoded in the same charset, to a {@link Delivery}. send blocks: call it off the main thread.
 */
public class HttpTransport {

    /** Receives the text of an answer, or of the error that stopped the request. */
    public interface Delivery {
        void deliver(String text);
    }

    public final Delivery delivery;
    private final List<Call> calls = new ArrayList<>();
    private volatile boolean cancelled;

    public HttpTransport(Delivery delivery) {
        this.delivery = delivery;
    }

    /** Posts each answer to the handler's thread as a message holding the text under "RESPONSE". */
    public static Delivery createDelivery(final Handler handler) {
        return text -> {
            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("RESPONSE", text);
            message.setData(data);
            handler.sendMessage(message);
        };
    }

    public void cancel() {
        cancelled = true;
        synchronized (calls) {
            for (Call c : calls) c.cancel();
            calls.clear();
        }
    }

    public void send(String url, String user, String password, Map<String, String> headers, Map<String, String> params, String charset) {
        cancelled = false;
        Charset cs = Charset.forName(charset);
        FormBody.Builder form = new FormBody.Builder(cs);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) form.add(e.getKey(), e.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) request.addHeader(e.getKey(), e.getValue());
        }
        if (user != null && !user.isEmpty()) request.header("Authorization", okhttp3.Credentials.basic(user, password == null ? "" : password, cs));
        Call call = HttpUtil.createClientForUrl(url, 15000L, 60000L, null, null).newCall(request.build());
        synchronized (calls) {
            calls.add(call);
        }
        try (Response response = call.execute()) {
            String text = response.body() != null ? new String(response.body().bytes(), cs) : "";
            if (!cancelled) delivery.deliver(text);
        } catch (Exception e) {
            if (!cancelled) delivery.deliver(e.toString());
        } finally {
            synchronized (calls) {
                calls.remove(call);
            }
        }
    }
}
