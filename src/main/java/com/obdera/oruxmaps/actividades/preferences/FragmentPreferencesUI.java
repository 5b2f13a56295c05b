/*
 * Builds the user-interface preference screen. onCreatePreferences inflates a lite or full XML
 * resource, chosen by config.killed, and then goPreferences wires each preference it finds.
 * ui_unify is kept in a separate "LOCALE" SharedPreferences file rather than the PreferenceStore,
 * and toggling it also changes whether the FAB option is visible. The color pickers show their
 * ARGB value as summary, the speed entries load their stored value through PrefsHelper before the
 * unit transform is set, and the three dashboard lists are filled from DataRegistry.DataKeys.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityBotonator;
import com.obdera.oruxmaps.actividades.ActivityDashControlSorted;
import com.obdera.oruxmaps.actividades.ActivityUIConfigurator;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmapsbeta.R;

import unnamed.DataRegistry;
import unnamed.ImagePathUtil;
import unnamed.PreferenceStore;
import unnamed.PrefsHelper;
import unnamed.Rounding;
import unnamed.SlopeLegendDialog;

public class FragmentPreferencesUI extends FragmentPreferencesAbstract{

	/**
	 * Dialog id dispatched by showDialog's switch.
	 */
	private static final int DIALOG_SLOPES=5;

	private void goPreferences() {
        final CheckBoxPreference fab = (CheckBoxPreference) findPreference("ui_fab");
        if(fab!=null){
        	// The initial visibility comes from config.autoFocus. After the unify box is toggled,
        	// the listener recomputes it from the new unify value instead.
        	fab.setVisible(!Aplicacion.instance.config.autoFocus);
		}

        final CheckBoxPreference unify = (CheckBoxPreference) findPreference("ui_unify");
        if (unify != null) {
			// The value is read from the "LOCALE" file with a default of true, and it is written
			// back there, not to the preference's own store.
			final SharedPreferences locale = Aplicacion.instance.getSharedPreferences("LOCALE" , Context.MODE_PRIVATE);
			unify.setChecked(locale.getBoolean("ui_unify", true));
            unify.setOnPreferenceChangeListener((preference, newValue) -> {
				// hayCambios is set on every change before the new value is saved.
				hayCambios = true;
				locale.edit().putBoolean("ui_unify", (Boolean) newValue).apply();
                if (fab != null) fab.setVisible(!(Boolean) newValue);
                return true;
            });
            // The unify option is shown only when neither config.killed nor config.lazy is set.
            unify.setVisible(!Aplicacion.instance.config.killed&&!Aplicacion.instance.config.lazy);
        }
		final Preference wizard = findPreference("ui_wizard");
		if(wizard!=null){
            wizard.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(),ActivityUIConfigurator.class));
                return true;
            });
		}
		final Preference botonator = findPreference("botonator");
		if(botonator!=null){
			botonator.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(),ActivityBotonator.class));
                return true;
            });
		}
		final Preference pref_tc_foll = findPreference("color_trk_act_");
		if(pref_tc_foll!=null){
			pref_tc_foll.setOnPreferenceChangeListener((preference, newValue) -> {
                // newValue is turned into text and parsed as a decimal int for the summary. A
                // non-numeric value would throw NumberFormatException. The four color preferences
                // share this pattern.
                pref_tc_foll.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            });
		}
		final Preference pref_ct_old =  findPreference("color_trk_old_");
		if(pref_ct_old!=null){
			pref_ct_old.setOnPreferenceChangeListener((preference, newValue) -> {
                pref_ct_old.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            });
		}
		final Preference pref_ct_old2 =  findPreference("color_trk_old2_");
		if(pref_ct_old2!=null){
			pref_ct_old2.setOnPreferenceChangeListener((preference, newValue) -> {
                pref_ct_old2.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            });
		}
		final Preference pref_let =  findPreference("color_letter_");
		if(pref_let!=null){
			pref_let.setOnPreferenceChangeListener((preference, newValue) -> {
                pref_let.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            });
		}

        final Preference slopeLegend = findPreference("slope_legend");
        if(slopeLegend!=null){
            slopeLegend.setOnPreferenceClickListener(preference -> {
                showDialog(DIALOG_SLOPES);
                return true;
            });
        }

        final DoubleEditTextPreferenceX navMaxNew =  findPreference("vp_speed_avg");
        if(navMaxNew!=null){
            // The stored value is read with a default of 0 here and 100 for gps_veloMax. The same
            // outerStyle value is passed both to the read and to setTransformator.
            double value=PrefsHelper.getDouble(PreferenceStore.of(Aplicacion.instance.config.placeholder),
                    navMaxNew.getKey(), 0, Aplicacion.instance.config.outerStyle.getValue(), 0, 0);
            navMaxNew.setTransformator(Aplicacion.instance.config.outerStyle.getValue(), value, 0, 0, Aplicacion.instance.config.xPath,true);
        }
		final DoubleEditTextPreferenceX maxSpeed =  findPreference("gps_veloMax");
		if(maxSpeed!=null){
			double value=PrefsHelper.getDouble(PreferenceStore.of(Aplicacion.instance.config.placeholder),
					maxSpeed.getKey(), 100, Aplicacion.instance.config.outerStyle.getValue(), 0, 0);
			maxSpeed.setTransformator(Aplicacion.instance.config.outerStyle.getValue(), value, 0, 0, Aplicacion.instance.config.xPath,true);
		}
        final DoubleEditTextPreferenceX navMax =  findPreference("mx_sp_gr");
        if(navMax!=null){
			// Default 25 under the "_v" suffix. The forward lambda rounds with (arrowSize, 1) and
			// the inverse with (1, arrowSize), so the edit field and the stored value convert in
			// opposite directions.
			final double value=PrefsHelper.getDoubleConverted(PreferenceStore.of(Aplicacion.instance.config.placeholder),
					navMax.getKey(), 25, v-> Rounding.round(Aplicacion.instance.config.arrowSize,1,v), 0, 0, "_v");
			navMax.setTransformator(v -> Rounding.round(Aplicacion.instance.config.arrowSize,1,v),
					v -> Rounding.round(1,Aplicacion.instance.config.arrowSize,v),
					value,0,0, Aplicacion.instance.config.kicker,true);
		}

        final ListPreference fbm = (ListPreference) findPreference("app_def_centro_icon");
        if (fbm != null) {
            fbm.setEntries(ImagePathUtil.getCenterIconPaths());

            // Entry values are generated from the number of icon entries, so each value stands for
            // its icon's position in the list.
            fbm.setEntryValues(ImagePathUtil.getIndexValues(fbm.getEntries().length));

            // Setting the current value again after the entries are replaced makes the preference
            // notify a change against the new entry list.
            fbm.setValue(fbm.getValue());
        }
        // Below API 30 (Android R) the screenshot-format list gets the entries_shot_format_r
        // labels. Its entry values are not changed.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R){
            final ListPreference shotFormat = (ListPreference) findPreference("shot_format");
            if(shotFormat!=null){
                shotFormat.setEntries(R.array.entries_shot_format_r);
            }
        }
        final Preference dashSort = findPreference("dash_sort");
        if(dashSort!=null){
        	dashSort.setOnPreferenceClickListener(preference -> {
                // Started for a result with request code 434.
                startActivityForResult(new Intent(getActivity(), ActivityDashControlSorted.class), 434);
                return true;
            });
		}
        final ListPreference fbc = (ListPreference) findPreference("app_def_cursor_mode1");
        if (fbc != null) {
            fbc.setEntries(ImagePathUtil.getCursorIconPaths());

            fbc.setEntryValues(ImagePathUtil.getIndexValues(fbc.getEntries().length));

            fbc.setValue(fbc.getValue());
        }
        final ListPreference upleft = (ListPreference) findPreference("dashboard_upper_leftN");
        final ListPreference upright = (ListPreference) findPreference("dashboard_upper_rightN");
        final ListPreference upcenter = (ListPreference) findPreference("dashboard_upper_centerN");
        // All three dashboard lists must be present. They share the same titles and values arrays.
        if (upleft != null && upright != null && upcenter != null) {
            // values() returns a new array on each call, so nulling slots below affects only this
            // local copy. Example: with 10 keys, 3 of them in category 2, nRead is 3 and count is
            // 7.
            DataRegistry.DataKeys[] allKeys = DataRegistry.DataKeys.values();
            // drop the keys of category 2
            int nRead = 0;
            for (int j = 0; j < allKeys.length; j++) {
            	if (allKeys[j].category == 2) {
					nRead++;
					allKeys[j] = null;
				}
            }
            int count = allKeys.length - nRead;
            CharSequence[] values = new CharSequence[count];
            CharSequence[] titles = new CharSequence[count];
            int i = 0;
            for (DataRegistry.DataKeys key : allKeys) {
            	if (key != null) {
					// Each value is the enum constant's name and each title its localized label,
					// kept at the same index i.
					values[i] = key.name();
					titles[i] = getString(key.labelRes);
					i++;
				}
            }
            upleft.setEntries(titles);
            upleft.setEntryValues(values);

            upright.setEntries(titles);
            upright.setEntryValues(values);

            upcenter.setEntries(titles);
            upcenter.setEntryValues(values);

            // The current values are applied again after the new entries, as with the icon lists
            // above.
            upleft.setValue(upleft.getValue());

            upright.setValue(upright.getValue());

            upcenter.setValue(upcenter.getValue());
        }
	}

	/**
	 * Only DIALOG_SLOPES is handled. Any other id does nothing.
	 */
	private void showDialog(int id){
        switch (id){
            case DIALOG_SLOPES:
				SlopeLegendDialog.showLegend(getContext());
                break;
        }
    }

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(Aplicacion.instance.config.killed ?R.xml.preferences_ui_lite:R.xml.preferences_ui, rootKey);
		goPreferences();
	}




}
