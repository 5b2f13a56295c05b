/*
 * Builds the app-wide preferences screen from one of two XML resources, the lite one when the
 * application config's killed flag is set, and then wires whichever optional entries that resource
 * contains. It opens the key-map manager, shows the "sm_loc_nb" entry only for Arabic, and opens a
 * store page from "oc_intent".
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityKeyMapManager;
import com.obdera.oruxmapsbeta.R;

import unnamed.TrackProcessor;

public class FragmentPreferencesApp extends FragmentPreferencesAbstract {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        TrackProcessor.init();
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Full resource by default; the lite resource replaces it only when
        // Aplicacion.instance.config.killed is true.
        int preid=R.xml.preferences_app;
        if (Aplicacion.instance.config.killed)
            preid=R.xml.preferences_app_lite;

        setPreferencesFromResource(preid, rootKey);


        Preference pref2 = findPreference("screen_keymaps");
        if (pref2!= null) {
            pref2.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), ActivityKeyMapManager.class));
                // Marks the screen as changed through the hayCambios field inherited from the
                // parent class.
                hayCambios=true;
                return true;
            });
        }
        Preference prefArabic = findPreference("sm_loc_nb");
        if (prefArabic!=null){
            // Initial visibility follows the app's current locale, e.g. "ar" or "ar-EG" shows the
            // entry and "en" hides it.
            prefArabic.setVisible(Aplicacion.currentLocale.getLanguage().startsWith("ar"));
        }
        Preference applocale = findPreference("app_locale");
        if (applocale!=null){
            applocale.setOnPreferenceChangeListener((preference, newValue) -> {
                if (prefArabic!=null){
                    // Because && binds tighter than ||, this reads "ar" OR ("--" AND system locale
                    // is Arabic): choosing "ar" shows the entry, while "--" shows it only on an
                    // Arabic system locale and hides it otherwise.
                    prefArabic.setVisible("ar".equals(newValue.toString())||"--".equals(newValue.toString())&&Resources.getSystem().getConfiguration().locale.getLanguage().startsWith("ar"));
                }
                return true;
            });
        }
        Preference prefIntent = findPreference("oc_intent");
        if (prefIntent!=null){
            prefIntent.setOnPreferenceClickListener(preference -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.sourceforge.opencamera"));
                // Any failure to start the view intent, such as no app able to open the link, is
                // swallowed; the click still counts as handled.
                try {
                    startActivity(i);
                } catch (Exception ex) {
                }
                return true;
            });
        }
    }



}
