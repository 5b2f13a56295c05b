package com.obdera.oruxmaps.everytrail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.obdera.oruxmaps.utilidades.MapStringEntry;

import unnamed.HttpCall;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.HttpUtil;


/**
 * Sends form posts (with files, as multipart) for the track-sharing servers and hands each answer,
 * as text, to a {@link ResponseHandler}. Calls block: run them off the main thread.
 */
public class HTTPRequestHelper {

    /** Receives the text of an answer (or of the error that stopped the request). */
    public abstract static class ResponseHandler {
        /** Charset the answers are decoded with. */
        public final String charset;

        public ResponseHandler(String charset) {
            this.charset = charset;
        }

        public abstract void onResponse(String text);
    }

    private final ResponseHandler responseHandler;
    private final List<HttpCall> calls = new ArrayList<>();
    private volatile boolean cancelled;

    public HTTPRequestHelper(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * Posts each answer to the handler's thread as a message whose data holds the text under
     * "RESPONSE", decoded with the given charset.
     */
    public static ResponseHandler getResponseHandlerInstance(final Handler handler, final String charset) {
        return new ResponseHandler(charset) {
            @Override
            public void onResponse(String text) {
                Message message = handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString("RESPONSE", text);
                message.setData(data);
                handler.sendMessage(message);
            }
        };
    }

    /** Stops the running requests; their answers are dropped. */
    public void cancelaTodo() {
        cancelled = true;
        synchronized (calls) {
            for (HttpCall call : calls) call.cancel();
            calls.clear();
        }
    }

    /**
     * Posts the parameters to url: as a multipart form with the files (all of mimeType) when there
     * are files, else as a url-encoded form. user and password, when given, answer Basic auth.
     */
    public void performPost(String url, String user, String password, Map<String, String> headers,
                            Map<String, String> parameters, Map<String, File> files, String mimeType) {
        cancelled = false;
        List<Map.Entry<String, String>> headerList = toList(headers);
        List<Map.Entry<String, String>> fieldList = toList(parameters);
        HttpCall call = null;
        try {
            HttpRequest request = files != null && !files.isEmpty()
                    ? HttpUtil.buildMultipartRequest(url, files, mimeType, headerList, fieldList)
                    : HttpUtil.buildFormRequest(url, headerList, fieldList);
            HttpClient client = HttpUtil.createClientForUrl(url, 15000L, 120000L, user, password);
            call = client.newCall(request);
            synchronized (calls) {
                calls.add(call);
            }
            String text;
            try (HttpResponse response = call.execute()) {
                byte[] bytes = response.body() != null ? response.body().body.bytes() : new byte[0];
                text = new String(bytes, Charset.forName(responseHandler.charset));
            }
            if (!cancelled) responseHandler.onResponse(text);
        } catch (Exception e) {
            if (!cancelled) responseHandler.onResponse(e.toString());
        } finally {
            if (call != null) {
                synchronized (calls) {
                    calls.remove(call);
                }
            }
        }
    }

    private static List<Map.Entry<String, String>> toList(Map<String, String> map) {
        if (map == null) return null;
        List<Map.Entry<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet()) list.add(new MapStringEntry(e.getKey(), e.getValue()));
        return list;
    }
}
