package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obdera.oruxmaps.workers.DownloadWorker;

import java.util.Locale;

import unnamed.MapListLauncher;
import unnamed.PreferenceStore;

/**
 * Browses a download page (the "url" extra; by default the Mapsforge map list, changeable with
 * the "maps_list_url" setting). Opening a map, POI or elevation file link queues its download
 * (DownloadWorker): .map as a map, .hgt/.zip elevation files as DEM, others as generic files.
 */
public class ActivityMapsforgeDown extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = PreferenceStore.getDefault().getString("maps_list_url", MapListLauncher.DEFAULT_URL);
        }
        WebView web = new WebView(this);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return download(request.getUrl().toString());
            }
        });
        setContentView(web);
        web.loadUrl(url);
    }

    /** Queues the file of the link; false (browse on) for pages. */
    private boolean download(String link) {
        String l = link.toLowerCase(Locale.US);
        DownloadWorker.DownloadType type;
        if (l.endsWith(".map")) {
            type = DownloadWorker.DownloadType.MAPA;
        } else if (l.endsWith(".hgt") || l.endsWith(".hgt.zip") || l.contains("viewfinderpanoramas") && l.endsWith(".zip")) {
            type = DownloadWorker.DownloadType.DEM;
        } else if (l.endsWith(".poi") || l.endsWith(".zip")) {
            type = DownloadWorker.DownloadType.GENERIC;
        } else {
            return false;
        }
        Intent i = new Intent();
        i.putExtra("url", link);
        i.putExtra("tipo", type.code);
        DownloadWorker.enqueueFromIntent(i);
        Toast.makeText(this, link.substring(link.lastIndexOf('/') + 1), Toast.LENGTH_SHORT).show();
        return true;
    }
}
