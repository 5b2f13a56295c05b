package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.PreferenceStore;

/**
 * Lists the known datums; picking one makes it the default datum (preferences "datum_nombre"
 * and "datum_region", read by AppPreferencesLoader.loadMapPreferences) and reloads the settings.
 */
public class ActivityDatumManager extends MiSherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Datum[] datums = DatumRegistry.getDatums();
        String[] labels = new String[datums.length];
        for (int i = 0; i < datums.length; i++) {
            labels[i] = datums[i].name + (datums[i].region != null && !datums[i].region.isEmpty() ? " (" + datums[i].region + ")" : "");
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            PreferenceStore.getPreferences(aplicacion.config.placeholder).edit()
                    .putString("datum_nombre", datums[position].name)
                    .putString("datum_region", datums[position].region)
                    .apply();
            PreferenceStore.refresh();
            setResult(RESULT_OK);
            finish();
        });
        setContentView(list);
    }
}
