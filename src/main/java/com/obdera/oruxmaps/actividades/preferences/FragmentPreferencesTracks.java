/*
 * Builds the track-settings preference screen. onCreatePreferences inflates one of two XML
 * resources, chosen by config.killed, and then calls goPreferences, which looks up each preference
 * by key and, where it exists, attaches unit transforms, click handlers or a configure helper.
 * Each helper owns one preference. The folder chooser and the map-thumbnail list write straight
 * into the PreferenceStore under their own keys. The BRouter helper links two checkboxes.
 * onActivityResult and onDisplayPreferenceDialog handle what comes back from other screens and
 * from the custom multi-select list.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmaps.misviews.preferences.ListPreferenceMultiSelectX;
import com.obdera.oruxmaps.misviews.preferences.MyListPreferenceX;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

import unnamed.BackupRestore;
import unnamed.BrouterSegments;
import unnamed.CustomDialog;
import unnamed.ListDialogBuilder;
import unnamed.MapManager;
import unnamed.MapSource;
import unnamed.PreferenceStore;
import unnamed.StringUtils2;

public class FragmentPreferencesTracks extends FragmentPreferencesAbstract{
	/**
	 * Request code that onActivityResult compares against before it reads the "down" extra.
	 */
	private static final int ACTIVITY_DOWN=976;

	/**
	 * Checking def unchecks om_brouter_all, so the two are not left on together, but unchecking
	 * def leaves om_brouter_all as it is. The update item calls BrouterSegments.checkSegments only
	 * when the host activity is a MiSherlockFragmentActivity. Otherwise the click is still
	 * reported as handled and does nothing.
	 */
	private void configureBrouter(CheckBoxPreference def) {
		CheckBoxPreference segments = findPreference("om_brouter_all");
		if(segments!=null){
			def.setOnPreferenceChangeListener((preference, newValue) -> {
				// For a CheckBoxPreference newValue arrives as a Boolean. Returning true lets def
				// persist its own new state either way.
				if((boolean) newValue) segments.setChecked(false);
				return true;
			});
		}
		Preference up = findPreference("om_brouter_upd");
		if(up!=null){
			up.setOnPreferenceClickListener(preference -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof MiSherlockFragmentActivity) {
                    BrouterSegments.checkSegments(((MiSherlockFragmentActivity) activity), false, true, false);
                }
                return true;
            });
		}
	}

	/**
	 * The summary is set once at bind time from the stored key, decoded for display. When nothing
	 * is stored, the encoded "--@" default is used, and the dialog preselects that value's index
	 * from StringUtils2.indexOf.
	 */
	private void configureDefaultFolder(Preference pref) {
		setSummary(pref, R.string.pref_def_tk_fold_sum, StringUtils2.decode(PreferenceStore.of(Aplicacion.instance.config.placeholder).getString("def_tk_fol_val", StringUtils2.encode("--@"))));
		pref.setOnPreferenceClickListener(preference -> {
            final String[] keys = StringUtils2.getFolderKeys();
            final String[] names = StringUtils2.getFolderNames();
            int index = StringUtils2.indexOf(PreferenceStore.of(Aplicacion.instance.config.placeholder).getString("def_tk_fol_val", StringUtils2.encode("--@")));

            new ListDialogBuilder.Builder(getContext())
                    .setTitle(R.string.select_folder)
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        // Cancel does more than close the dialog: it stores "---" as the folder
                        // and refreshes the summary, so cancelling resets the choice. OK has no
                        // listener and only closes the dialog.
                        PreferenceStore.of(Aplicacion.instance.config.placeholder).edit().putString("def_tk_fol_val", "---").apply();
                        setSummary(pref, R.string.pref_def_tk_fold_sum, StringUtils2.decode("---"));
                    })
                    .setPositiveButton(R.string.ok, null)
                    .setItems(names, (dialogInterface, i) -> {
                        // keys and names are parallel arrays, so tapping item i stores keys[i] but
                        // shows names[i] in the summary.
                        PreferenceStore.of(Aplicacion.instance.config.placeholder).edit().putString("def_tk_fol_val", keys[i]).apply();
                        setSummary(pref, R.string.pref_def_tk_fold_sum, names[i]);
                    })
                    .setSelectedItem(index)
                    .create()
                    .show();
            return true;
        });
	}

	/**
	 * The checkbox is read when OK is pressed, not when the dialog is shown. The removal itself is
	 * handed to Aplicacion.instance.mainExecutor instead of running inside the click handler.
	 */
	private void configureDuplicateTracks(Preference noRec) {
		noRec.setOnPreferenceClickListener(preference -> {
            // A null root is passed because the dialog supplies the parent. The annotation
            // silences the lint warning about that.
            @SuppressLint("InflateParams") View v = View.inflate(getContext(), R.layout.rem_dupl, null);
            final CheckBox cb = v.findViewById(R.id.cb_sic);
            new CustomDialog.Builder(getContext())
                    .setView(v)
                    .setTitle(R.string.remove_dupl)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        Aplicacion.instance.mainExecutor.execute(() -> BackupRestore.removeDuplicateTracks(cb.isChecked()));
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .build()
                    .show();
            return true;
        });
	}

	/**
	 * Only ONLINE, WMS and WMTS sources are offered. Slot 0 is the default entry with id -1, which
	 * matches the -1 returned when _d_m_fsm is unset. Example: sources A(id 12) and B(id 40) with
	 * 40 stored give entries [default, A, B], ids [-1, 12, 40] and selected = 2.
	 */
	private void configureMapThumb(MyListPreferenceX pref) {
		long idSelected = PreferenceStore.of(Aplicacion.instance.config.placeholder).getLong("_d_m_fsm", -1);
		ArrayList<MapSource> mapSourceListFull = Aplicacion.instance.dataStore.getMapSources();
		ArrayList<MapSource> mapSourceList=new ArrayList<>();
		for(MapSource mapSource:mapSourceListFull){
			if(mapSource.getKind().equals(MapSource.LayerKind.ONLINE)
					||mapSource.getKind().equals(MapSource.LayerKind.WMS)
					||mapSource.getKind().equals(MapSource.LayerKind.WMTS)) mapSourceList.add(mapSource);
		}
		if(!mapSourceList.isEmpty()) {
            final CharSequence[] entries = new CharSequence[mapSourceList.size()+1];
            entries[0]=getString(R.string.default_map);
            final long[] ids = new long[mapSourceList.size()+1];
            ids[0]=-1;
            int selected = 0;
            for(int i=1;i<entries.length;i++){
                MapSource mapSource=mapSourceList.get(i-1);
                entries[i]= mapSource.getName();
                ids[i]=mapSource.getId();
                if(idSelected==ids[i]) selected=i;
            }
            // The entry values are the display names themselves, so the change listener maps a
            // chosen name back to its id by scanning entries. The first index whose name matches
            // is used.
            pref.setEntries(entries);
            pref.setEntryValues(entries);

            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                for (int i=0;i< entries.length;i++) {
                    if (newValue.equals(entries[i])) {
                        PreferenceStore.of(Aplicacion.instance.config.placeholder).edit().putLong("_d_m_fsm", ids[i]).apply();
                        // Maps are reloaded after the new id is stored, so the choice takes effect
                        // at once.
                        MapManager.getInstance().reloadMaps();
                        break;
                    }

                }
                return true;
            });

            // If the stored id matches none of the listed sources, selected stays 0 and the
            // default entry is shown.
            pref.setValue((String) entries[selected]);
        }else{
			// With no eligible source the list is disabled and no listener is attached.
			pref.setEnabled(false);
		}
	}

	private void restoreBackup() {
		BackupRestore.showBackupDialog(getContext());
	}


	/**
	 * Every lookup is null-checked, so a key absent from the inflated XML is skipped instead of
	 * failing. Distance, altitude and speed entries get a config-driven transform through
	 * setTransformator, while the two time entries only get a unit word appended to their titles.
	 */
	public void goPreferences(){
		DoubleEditTextPreferenceX autodist =(DoubleEditTextPreferenceX)findPreference("app_autodist");
		if(autodist!=null){
			autodist.setTransformator(Aplicacion.instance.config.stepScale, Aplicacion.instance.config.autoDistance,
					100,Double.MAX_VALUE,Aplicacion.instance.config.contentDescription,true);
		}
		DoubleEditTextPreferenceX autoalt =(DoubleEditTextPreferenceX)findPreference("app_autoalt");
		if(autoalt!=null){
			autoalt.setTransformator(Aplicacion.instance.config.endScale, Aplicacion.instance.config.limit,100,Double.MAX_VALUE,Aplicacion.instance.config.zLabel,true);
		}
		DoubleEditTextPreferenceX autotime =(DoubleEditTextPreferenceX)findPreference("app_autotime");
		if(autotime!=null){
			autotime.appendUnits(autotime.getTitle(), getString(R.string.minutes));
		}
		DoubleEditTextPreferenceX noMovTime =(DoubleEditTextPreferenceX)findPreference("maxTimeNoMovNewSeg");
		if(noMovTime!=null){
			noMovTime.appendUnits(noMovTime.getTitle(), getString(R.string.seconds));
		}
		DoubleEditTextPreferenceX avgspeed =(DoubleEditTextPreferenceX)findPreference("app_avgspeed");
		if(avgspeed!=null){
			avgspeed.setTransformator(Aplicacion.instance.config.outerStyle.getValue(),Aplicacion.instance.config.cutoff,0, Double.MAX_VALUE,Aplicacion.instance.config.xPath,true);
		}
		final DoubleEditTextPreferenceX autodistic =(DoubleEditTextPreferenceX)findPreference("the_alt_val3");
		if(autodistic!=null){
			autodistic.setTransformator(Aplicacion.instance.config.endScale, Aplicacion.instance.config.jitterAmount,4,Double.MAX_VALUE,Aplicacion.instance.config.zLabel,true);
		}


		Preference noDupl = findPreference("rem_dupl_tk");
		if(noDupl!=null){
			configureDuplicateTracks(noDupl);
		}
		Preference restBkup = findPreference("rest_bkup");
		if(restBkup!=null){
			restBkup.setOnPreferenceClickListener(preference -> {
                restoreBackup();
                return true;
            });
		}
		MyListPreferenceX showThumb =(MyListPreferenceX)findPreference("tr_tmb");
		if(showThumb!=null){
			configureMapThumb(showThumb);
        }


		final Preference folder = findPreference("def_tk_fol");
		if(folder!=null) {
            configureDefaultFolder(folder);
		}
		// The cast throws ClassCastException if the XML declares om_brouter_pf as another type.
		final CheckBoxPreference routeDef = (CheckBoxPreference)findPreference("om_brouter_pf");
		if(routeDef!=null){
            configureBrouter(routeDef);
		}

	}


	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with null data, or any other request code, is ignored. Only down=true finishes
		// the host activity.
		if(requestCode==ACTIVITY_DOWN&&data!=null){
			if(data.getBooleanExtra("down", false)) getActivity().finish();
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);
		// goPreferences must run after this call, because findPreference only sees the hierarchy
		// inflated here.
		setPreferencesFromResource(Aplicacion.instance.config.killed?R.xml.preferences_tracks_lite:R.xml.preferences_tracks, rootKey);
		goPreferences();
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		ListPreferenceMultiSelectX.CustomDialog dialogFragment = null;
		// Only ListPreferenceMultiSelectX gets a custom dialog. It receives the preference key in
		// the "key" argument so that it can find the preference again.
		if (preference instanceof ListPreferenceMultiSelectX) {
			dialogFragment = new ListPreferenceMultiSelectX.CustomDialog();
			Bundle bundle = new Bundle();
			bundle.putString("key", preference.getKey());
			dialogFragment.setArguments(bundle);
		}

		// If it was one of our custom Preferences, show its dialog
		if (dialogFragment != null) {
			// The target fragment links the dialog back to this fragment. The dialog is shown on
			// the activity's support FragmentManager under the tag "LOG".
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(this.getActivity().getSupportFragmentManager(),
				"LOG");
		}
		// Could not be handled here. Try with the super method.
		else {
			super.onDisplayPreferenceDialog(preference);
		}
	}
	
	

}
