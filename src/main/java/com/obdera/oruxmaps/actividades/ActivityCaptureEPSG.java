package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets the user find a coordinate system on an EPSG web site (the "url" extra, or the
 * "epsg_server_url" setting when set) and returns its code as the int extra "epsg" when the user
 * opens a system's page (an address ending in its number, e.g. ".../25830").
 */
public class ActivityCaptureEPSG extends Activity {

    private static final Pattern CODE = Pattern.compile("/(\\d{4,6})(?:[-/][^/]*)?/?$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString("epsg_server_url", null);
        if (url == null || url.trim().isEmpty()) {
            url = getIntent().getStringExtra("url");
        }
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return capture(request.getUrl());
            }
        });
        setContentView(web);
        if (url != null) {
            web.loadUrl(url);
        }
    }

    /** Finishes with the code when the address is a system's page. */
    private boolean capture(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        Matcher m = CODE.matcher(path);
        if (!m.find()) {
            return false;
        }
        setResult(RESULT_OK, new Intent().putExtra("epsg", Integer.parseInt(m.group(1))));
        finish();
        return true;
    }
}
