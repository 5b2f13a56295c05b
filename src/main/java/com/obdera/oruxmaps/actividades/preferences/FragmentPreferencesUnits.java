/*
 * Sets up the units preference screen. onCreatePreferences inflates the lite or full XML, chosen
 * by config.killed, and then goPreferences opens ActivityCustomGrid from units_custom_grid, hides
 * uni_plus in free builds and, in killed mode, trims the coordinate-format list.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityCustomGrid;
import com.obdera.oruxmaps.misviews.preferences.MyListPreferenceX;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

import unnamed.BuildFlags;
import unnamed.CollectionUtils;

public class FragmentPreferencesUnits extends FragmentPreferencesAbstract {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void goPreferences() {
		Preference p = findPreference("units_custom_grid");
        if (p!=null) p.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), ActivityCustomGrid.class));
            return true;
        });

        p = findPreference("uni_plus");
        // uni_plus is visible only when BuildFlags.isFreeBuild is false.
        if (p!=null) p.setVisible(!BuildFlags.isFreeBuild);


        final MyListPreferenceX coord = (MyListPreferenceX) findPreference("units_coord_new");
        if(coord!=null&&Aplicacion.instance.config.killed){
            // The arrays are copied into ArrayLists so that items can be removed. Entries and
            // values are removed at the same index, so each label stays paired with its value.
            ArrayList<CharSequence> entries = new ArrayList<>(CollectionUtils.asList(coord.getEntries()));
            ArrayList<CharSequence> values = new ArrayList<>(CollectionUtils.asList(coord.getEntryValues()));
            // In killed mode the entry at index 6 (the custom grid) is removed with its value, so
            // the later entries keep their codes. With fewer than 7 entries, remove(6) throws
            // IndexOutOfBoundsException.
            entries.remove(6);
            values.remove(6);
            // Passing an empty array makes toArray allocate one of exactly the remaining size.
            coord.setEntries(entries.toArray(new CharSequence[]{}));
            coord.setEntryValues(values.toArray(new CharSequence[]{}));
        }
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(Aplicacion.instance.config.killed?R.xml.preferences_units_lite:R.xml.preferences_units, rootKey);

		goPreferences();
	}


}
