/*
 * Shows a local HTML page about a map provider and lets the user add or remove the page's folder
 * from the incorporated provider lists. The folder is the parent of the page's file URL, and its
 * name is the entry kept in the ';'-separated preferences "__incorporados" (when
 * onlinemapsources.xml exists there) and "__wmsincorporados" (when wms_services.xml exists).
 * onCreate picks which of the select and delete buttons to show from those lists. The button
 * listeners call addToIncorporated or removeFromIncorporated, which edit the lists and swap the
 * buttons.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.obdera.oruxmapsbeta.R;

import java.io.File;

import unnamed.PreferenceStore;

public class ActivityMapProviderInfo extends MiSherlockFragmentActivity {

    /**
     * Each list is edited only if its XML file exists in the folder, so a folder holding both
     * files leaves both lists. The bSelect parameter is hidden and bDelete shown, but the delete
     * listener passes the buttons swapped, so on screen delete disappears and select reappears.
     */
    public static void removeFromIncorporated(final File onlinemapsources, final String dirName, final File wms, final Button bSelect, final Button bDelete, final View v) {
        SharedPreferences prefs = PreferenceStore.get();
        String incorporados;
        if (onlinemapsources.exists()){
            incorporados = prefs.getString("__incorporados", "");
            if (containsEntry(incorporados, dirName)) {
                // Entries are separated by ';'. Only the exact entry is dropped, and the rest are
                // joined again with single separators, so "a;b;c" minus "b" gives "a;c".
                incorporados = removeEntry(incorporados, dirName);
                prefs.edit().putString("__incorporados", incorporados).apply();
            }
        }
        if (wms.exists()){
            incorporados = prefs.getString("__wmsincorporados", "");
            if (containsEntry(incorporados, dirName)) {
                incorporados = removeEntry(incorporados, dirName);
                prefs.edit().putString("__wmsincorporados", incorporados).apply();
            }
        }
        bSelect.setVisibility(View.GONE);
        bDelete.setVisibility(View.VISIBLE);
    }

    /**
     * An entry is appended only when it is absent, so a second tap adds no duplicate: "" plus
     * "osm" gives "osm", and adding "topo" then gives "osm;topo".
     */
    public static void addToIncorporated(final File onlinemapsources, final String dirName, final File wms, final Button bSelect, final Button bDelete, final View v) {
        SharedPreferences prefs = PreferenceStore.get();
        String incorporados;
        if (onlinemapsources.exists()) {
            incorporados = prefs.getString("__incorporados", "");
            if (!containsEntry(incorporados, dirName)){
                incorporados += incorporados.isEmpty() ? dirName : ";"+dirName;
                prefs.edit().putString("__incorporados", incorporados).apply();
            }
        }
        if (wms.exists()) {
            incorporados = prefs.getString("__wmsincorporados", "");
            if (!containsEntry(incorporados, dirName)){
                incorporados += incorporados.isEmpty() ? dirName : ";"+dirName;
                prefs.edit().putString("__wmsincorporados", incorporados).apply();
            }
        }
        bSelect.setVisibility(View.GONE);
        bDelete.setVisibility(View.VISIBLE);
    }

    /**
     * Matches whole entries only: in "osm;osmtopo", "osm" is found but "topo" is not.
     */
    private static boolean containsEntry(final String list, final String name) {
        for (String s : list.split(";")) {
            if (s.equals(name)) return true;
        }
        return false;
    }

    /**
     * Empty segments are dropped as well, so "a;;b" minus "c" becomes "a;b".
     */
    private static String removeEntry(final String list, final String name) {
        StringBuilder sb = new StringBuilder();
        for (String s : list.split(";")) {
            if (s.isEmpty() || s.equals(name)) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when finishIfAppNotStarted reports true, before any layout or views are
        // set up.
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.activity_map_provider);
        setActionBar();
        final String url = getIntent().getStringExtra("url");
        // The page URL is required; without it there is no folder to work on, so the activity
        // closes.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        WebView myWebView = (WebView) findViewById(R.id.webkit);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.loadUrl(url);
        final Button bSelect = findViewById(R.id.button1);
        final Button bDelete = findViewById(R.id.button2);

        String path = url.substring("file://".length());
        final File mydir;
        mydir = new File(path).getAbsoluteFile().getParentFile();
        if (mydir == null) {
            finish();
            return;
        }
        final String dirName = mydir.getName();
        final File onlinemapsources = new File(mydir, "onlinemapsources.xml");
        final File wms = new File(mydir, "wms_services.xml");
        // With neither XML file the folder cannot be incorporated, so both buttons are hidden and
        // no listeners are set.
        if (!onlinemapsources.exists() && !wms.exists()){
            bSelect.setVisibility(View.GONE);
            bDelete.setVisibility(View.GONE);
        } else {
            SharedPreferences prefs = PreferenceStore.get();
            String incorporados = prefs.getString("__incorporados", "");
            // Being in either list counts as incorporated, so select is hidden and delete is
            // shown; otherwise only select stays visible.
            if (containsEntry(incorporados, dirName)) {
                bSelect.setVisibility(View.GONE);
            } else {
                incorporados = prefs.getString("__wmsincorporados", "");
                if (containsEntry(incorporados, dirName)) {
                    bSelect.setVisibility(View.GONE);
                } else {
                    bDelete.setVisibility(View.GONE);
                }
            }
            bDelete.setOnClickListener((View v) -> removeFromIncorporated(onlinemapsources, dirName, wms, bDelete, bSelect, v));
            bSelect.setOnClickListener((View v) -> addToIncorporated(onlinemapsources, dirName, wms, bSelect, bDelete, v));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's home button closes the page.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
