/*
 * Builds a screen, made entirely in code, with a button over a list of datums. fill reads the
 * registry into the datums array and rebuilds the list from it, so a tapped position indexes the
 * same array. askDatum shows a form; its OK button hands the form to saveDatum, which stores the
 * datum, reloads the registry and calls fill again so the new datum appears in the list.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.Ellipsoid;
import unnamed.PreferenceStore;

/**
 * Lists the known datums; picking one makes it the default datum (preferences "datum_nombre"
 * and "datum_region", read by AppPreferencesLoader.loadMapPreferences) and reloads the settings.
 * The button defines a new datum (name, region, ellipsoid and its shift to WGS84 in metres),
 * kept in the "Datums" preferences (DatumRegistry.savePreference, MapSource.getCustomDatums).
 */
public class ActivityDatumManager extends MiSherlockFragmentActivity {

    private ListView list;
    /**
     * Datums in the list's order; each fill replaces this array, which keeps it aligned with the
     * list's positions.
     */
    private Datum[] datums;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        Button add = new Button(this);
        add.setText(R.string.datum_new);
        add.setOnClickListener(v -> askDatum());
        content.addView(add);
        list = new ListView(this);
        list.setOnItemClickListener((parent, view, position, id) -> {
            PreferenceStore.getPreferences(aplicacion.config.placeholder).edit()
                    .putString("datum_nombre", datums[position].name)
                    .putString("datum_region", datums[position].region)
                    .apply();
            PreferenceStore.refresh();
            setResult(RESULT_OK);
            finish();
        });
        // Height 0 with weight 1 lets the list take all the space left under the button.
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        fill();
    }

    private void fill() {
        datums = DatumRegistry.getDatums();
        String[] labels = new String[datums.length];
        for (int i = 0; i < datums.length; i++) {
            // A datum with name N and region R is listed as "N (R)"; a null or empty region leaves
            // only the name.
            labels[i] = datums[i].name + (datums[i].region != null && !datums[i].region.isEmpty() ? " (" + datums[i].region + ")" : "");
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    private void askDatum() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText[] fields = new EditText[5];
        int[] hints = {R.string.datum_name, R.string.datum_region, R.string.datum_dx, R.string.datum_dy, R.string.datum_dz};
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(hints[i]);
            // Fields 0 and 1 hold the name and region as text; fields 2 to 4 hold the shifts and
            // accept a sign and decimals.
            if (i > 1) fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            form.addView(fields[i]);
        }
        final Spinner ellipsoid = new Spinner(this);
        ellipsoid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<Object>(Ellipsoid.registry.keySet())));
        // Index 2 puts the ellipsoid spinner after the name and region and before the shift
        // fields; the fields array keeps its own order.
        form.addView(ellipsoid, 2);
        new AlertDialog.Builder(this).setTitle(R.string.datum_new).setView(form)
                .setPositiveButton(R.string.ok, (d, w) -> saveDatum(fields, String.valueOf(ellipsoid.getSelectedItem())))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Stores the datum of the form; a missing name or a shift that is not a number is refused. */
    private void saveDatum(EditText[] fields, String ellipsoid) {
        String name = fields[0].getText().toString().trim(), region = fields[1].getText().toString().trim();
        StringBuilder value = new StringBuilder(name).append(':').append(region).append(':').append(ellipsoid);
        try {
            // Each shift is stored as Double prints it, so "5" becomes "5.0"; the stored value
            // reads name:region:ellipsoid:dx:dy:dz.
            for (int i = 2; i < 5; i++) value.append(':').append(Double.parseDouble(fields[i].getText().toString().trim()));
        } catch (NumberFormatException e) {
            // Clearing the name makes the single check below refuse a shift that is not a number.
            name = "";
        }
        // ':' separates the parts of the stored value, so a name or region that contains it is
        // refused.
        if (name.isEmpty() || name.contains(":") || region.contains(":")) {
            safeToast(R.string.error, 3);
            return;
        }
        DatumRegistry.savePreference(name, value.toString());
        // The registry is reloaded before fill; otherwise the list would be rebuilt from the
        // datums known before the save.
        DatumRegistry.reloadDatums();
        fill();
    }
}
