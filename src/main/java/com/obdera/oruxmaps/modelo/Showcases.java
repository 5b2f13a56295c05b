/*
 * Picks at most one eligible showcase per call, records the show in the "ads_orux" preferences,
 * and opens its URL in ActivityWebView on the main thread. Each showcase is checked in list order
 * against its date window, start delay, SDK range and a fixed app-version value. It is then
 * checked against the stored show history, which is keyed by its id.
 */
package com.obdera.oruxmaps.modelo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWebView;

import java.util.List;

public class Showcases {
    public List<Showcase> showcases;

    public void startShowCase() {
        if (this.showcases == null) return;
        Aplicacion mainApplication = Aplicacion.instance;
        long currentTime = System.currentTimeMillis();
        for (Showcase showcase: showcases) {
            // Day counts use integer division by 86400000 ms. For example, a fromDate 10.5 days
            // ago gives 10, which passes a startDelayInDays of 7 but not one of 11.
            if (showcase.fromDate.getTime() < currentTime && showcase.toDate.getTime() > currentTime &&
                    ((currentTime - showcase.fromDate.getTime()) / 86400000) >= showcase.startDelayInDays &&
                    Build.VERSION.SDK_INT >= showcase.fromSDK &&
                    Build.VERSION.SDK_INT <= showcase.toSDK &&
                    11000211 >= showcase.fromAppVersion && 11000211 <= showcase.toAppVersion) {
                SharedPreferences prefs = mainApplication.getSharedPreferences("ads_orux", Activity.MODE_PRIVATE);
                long lastShow = prefs.getLong(showcase.id + "last_show", 0l);
                // already show
                if (lastShow > 0 && !showcase.repeat) continue;

                int shows = prefs.getInt(showcase.id + "shows", 0);
                // max shows reached
                if (shows >= showcase.maxShows) continue;

                // With no earlier show lastShow is 0, so days is very large and the repeat delay
                // always passes.
                long days = (currentTime - lastShow) / 86400000;
                if (days >= showcase.repeatDelayInDays) {
                    // The show is recorded before the page is launched, and the loop returns after
                    // the first launch, so later showcases wait for another call.
                    prefs.edit().putLong(showcase.id + "last_show", currentTime).putInt(showcase.id + "shows", shows + 1).apply();
                } else continue;

                // Uses the first entry whose lang is a prefix of the configured language, so "es"
                // matches "es_ES". If no entry matches, it falls back to the showcase's own url.
                for (Url lu: showcase.urls) {
                    if (mainApplication.config.language.startsWith(lu.lang)) {
                        launchShowcaseActivity(lu.url);
                        return;
                    }
                }
                launchShowcaseActivity(showcase.url);
                return;
            }
        }

    }

    private void launchShowcaseActivity(final String url) {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context rather than from an Activity.
        Aplicacion.instance.runOnMainThread(() -> {
            Intent intent = new Intent(Aplicacion.instance, ActivityWebView.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(intent);
        });
    }


}
