/*
 * Builds the waypoint settings screen and wires three of its entries to dialogs that write values
 * straight into the app's preference store. The layout XML is chosen from a config flag, so each
 * entry lookup is null-checked in case the loaded layout lacks that key. A waypoint type is picked
 * through a fragment result keyed "type", and a folder through a single-choice list. Each choice
 * is saved at once, and the entry's summary is rewritten to show it.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.AlertDialogBuilder;
import unnamed.ListDialogBuilder;
import unnamed.MapOverlayItem;
import unnamed.PreferenceStore;
import unnamed.StringUtils2;
import unnamed.WaypointTypeDialog;

public class FragmentPreferencesWpts extends FragmentPreferencesAbstract {


    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        super.onCreatePreferences(bundle, s);
        // When config.killed is set, the lite layout is loaded instead of the full one.
        setPreferencesFromResource(Aplicacion.instance.config.killed ? R.xml.preferences_wpts_lite : R.xml.preferences_wpts, s);

        Preference wp_n_pat3 = findPreference("wp_n_pat3");
        // Only shows a help dialog with no stored effect; returning true marks the click as
        // handled.
        if (wp_n_pat3 != null) wp_n_pat3.setOnPreferenceClickListener((preference) -> {
            new AlertDialogBuilder.Builder(getActivity())
                    .setPositiveButton(getString(R.string.ok), null)
                    .setTitle(R.string.pref_wp_n_pat3)
                    .setMessage(getString(R.string.pref_wp_n_pat_sum) + getString(R.string.pref_wp_n_pat_sum2))
                    .create().show();
            return true;
        });

        Preference def_wp_typ1 = findPreference("def_wp_typ1");
        if (def_wp_typ1 != null) {
            def_wp_typ1.setOnPreferenceClickListener((preference) -> {
                FragmentActivity act = getActivity();
                if (act != null) {
                    // Place result listener before opening fragment
                    act.getSupportFragmentManager().setFragmentResultListener("type", this, (key, result) -> {
                        // If the result bundle has no "type" entry, type 1 is stored.
                        final int type = result.getInt("type", 1);
                        // The value is written under "def_wp_typ", a different key from the
                        // entry's own "def_wp_typ1".
                        PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).edit().putInt("def_wp_typ", type).apply();
                        setSummary(def_wp_typ1, R.string.pref_pref_def_wpt_typ_sum, MapOverlayItem.getTypeTable().getType(type).name);
                    });
                    WaypointTypeDialog.show(act.getSupportFragmentManager(), "wps", false);
                }
                return true;
            });
            // The initial summary is read from config.defaultWaypointType, not from the stored
            // preference.
            setSummary(def_wp_typ1, R.string.pref_pref_def_wpt_typ_sum, MapOverlayItem.getTypeTable().getType(Aplicacion.instance.config.defaultWaypointType).name);
        }
        final Preference def_wp_fol = findPreference("def_wp_fol");

        if (def_wp_fol != null) {

            // The stored value is a folder value, not a label, and getFolderLabel converts it for
            // display; resolveFolder("--@") is the default when nothing has been stored yet.
            setSummary(def_wp_fol, R.string.pref_def_fold_sum, StringUtils2.getFolderLabel(PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).getString("def_wp_fol_val", StringUtils2.resolveFolder("--@"))));

            def_wp_fol.setOnPreferenceClickListener((preference) -> {
                String[] items = StringUtils2.getFolderValues();
                String[] itemNames = StringUtils2.getFolderLabels();
                // which is the position of the stored folder among getFolderValues and pre-checks
                // that row.
                int which = StringUtils2.indexOfFolder(PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).getString("def_wp_fol_val", StringUtils2.resolveFolder("--@")));

                new ListDialogBuilder.Builder(getContext())
                        .setTitle(R.string.select_folder)
                        .setNegativeButton(R.string.cancel, (d, w) -> {
                            PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).edit().putString("def_wp_fol_val", "---").apply();
                            setSummary(def_wp_fol, R.string.pref_def_fold_sum, StringUtils2.getFolderLabel("---"));
                        }).setPositiveButton(R.string.ok, null).setSingleChoiceItems(itemNames, (d, w) -> {
                            PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).edit().putString("def_wp_fol_val", items[w]).apply();
                            setSummary(def_wp_fol, R.string.pref_def_fold_sum, itemNames[w]);
                        }).setCheckedItem(which).create().show();
                return true;

            });

        }

    }
}
