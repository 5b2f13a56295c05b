/*
 * Lets the user pick a custom map grid in one of three modes (an EPSG code, a PROJ4 parameter
 * string, or a datum plus projection with numeric parameters) and saves it as one string under the
 * "cust_grid" preference. onCreate reads that string back, chooses the mode by its prefix and
 * fills the matching widgets. Three radio buttons share one listener, onModeChecked, which keeps
 * the epsgSelected, proj4Selected and customSelected flags in step with the radios. The dialogs
 * and the capture activity only set the epsg or proj4 fields. The accept menu item then turns the
 * active mode into the saved string.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import org.apache.commons.lang3.StringUtils;
import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

import unnamed.CoordinateSystem;
import unnamed.CustomDialog;
import unnamed.DatumRegistry;
import unnamed.DrawableUtils;
import unnamed.FormatSpinnerAdapter;
import unnamed.PreferenceStore;

public class ActivityCustomGrid extends MiSherlockFragmentActivity {
    /**
     * Order sets the projection spinner's indexes. A custom grid saves and restores the projection
     * by this exact text, so renaming an entry stops older saved grids from matching.
     */
    public static final String[] projectionNames = {
            "Flat Earth",
            "Mercator",
            "(IG) Irish Grid",
            "Rijksdriehoeksmeting",
            "LambertConformalConic",
            "Transverse Mercator",
            "American Polyconic",
            "Equirectangular",
            "(A)Lambert Azimuthual Equal Area",
            "France Lambert I",
            "France Lambert II",
            "France Lambert III",
            "France Lambert IV",
            "Swedish Grid",
            "British National Grid",
            "Victoria Australia VICGRID94",
            "Victoria Australia (AMG)",
            "Montana State Plane Zone",
            "Italy Grid Zone 1",
            "Italy Grid Zone 2",
            "Victoria Australia (ISG)",
            "New Zealand Map Grid"};
    public boolean epsgSelected;
    /**
     * Holds the full "EPSG:<code>" string, ready to save, or null after a failed entry.
     */
    public String epsg;
    public boolean proj4Selected;
    /**
     * Holds "PROJ4," plus the parameter string the library returns, so onCreate can recognise it
     * by that prefix.
     */
    public String proj4;
    public boolean customSelected;
    public FormatSpinnerAdapter datumSpinner;
    public FormatSpinnerAdapter projectionSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.activity_custom_grid);
        setActionBar();
        CoordinateSystem[] datums = DatumRegistry.getDatums();
        String[] datumsS = new String[datums.length];
        for (int i = 0; i < datums.length; i++) {
            // Each label is "name:description". Restoring a custom grid compares the saved first
            // field against this whole label.
            datumsS[i] = datums[i].name + ":" + datums[i].description;
        }
        datumSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_datum), datumsS, 0);
        projectionSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_proj), projectionNames, 0);

        final RadioButton epsgRadio = (RadioButton) findViewById(R.id.cb_epsg);
        final RadioButton customRadio = (RadioButton) findViewById(R.id.cb_custom);
        final RadioButton proj4Radio = (RadioButton) findViewById(R.id.cb_proj4);

        CompoundButton.OnCheckedChangeListener listener = (compoundButton, b) -> onModeChecked(epsgRadio, customRadio, proj4Radio, compoundButton, b);
        epsgRadio.setOnCheckedChangeListener(listener);
        proj4Radio.setOnCheckedChangeListener(listener);
        customRadio.setOnCheckedChangeListener(listener);
        String value = PreferenceStore.getPreferences(aplicacion.instance.config.placeholder).getString("cust_grid", null);
        // EPSG is the default mode. With no stored grid, accepting saves epsg, or nothing if unset.
        epsgSelected = true;
        if (!StringUtils.isEmpty(value)) {
            if (value.startsWith("EPSG:")) {
                epsgRadio.setChecked(true);
                epsg = value;
                ((TextView) findViewById(R.id.tv_epsg)).setText(epsg);
            } else if (value.startsWith("PROJ4,")) {
                proj4Selected = true;
                proj4Radio.setChecked(true);
                proj4 = value;
                ((TextView) findViewById(R.id.tv_proj4)).setText(proj4);
            } else {
                customSelected = true;
                customRadio.setChecked(true);
                // custom format: datum;projection;lat;lon;std1;std2;k;falseX;falseY
                String[] customParams = value.split(";");
                CoordinateSystem datum = DatumRegistry.parseDatum(customParams[0]);
                // A datum the registry cannot parse, or fewer than nine fields, stops restoring
                // here. The custom radio stays checked, but the spinners and text fields keep
                // their defaults.
                if (datum == null || customParams.length < 9) return;
                // c always equals i. The spinner is left at index 0 when no label matches.
                int c = 0;
                for (int i = 0; i < datums.length; i++) {
                    if (datumsS[i].equals(customParams[0])) {
                        datumSpinner.setSelection(c);
                        break;
                    }
                    c++;
                }
                c = 0;
                for (String uP : projectionNames) {
                    if (uP.equals(customParams[1])) {
                        projectionSpinner.setSelection(c);
                        break;
                    }
                    c++;
                }
                ((EditText) findViewById(R.id.et_origin_lat)).setText(customParams[2]);
                ((EditText) findViewById(R.id.et_origin_lon)).setText(customParams[3]);
                ((EditText) findViewById(R.id.et_std_par1)).setText(customParams[4]);
                ((EditText) findViewById(R.id.et_std_par2)).setText(customParams[5]);
                ((EditText) findViewById(R.id.et_k_factor)).setText(customParams[6]);
                ((EditText) findViewById(R.id.et_false_x)).setText(customParams[7]);
                ((EditText) findViewById(R.id.et_false_y)).setText(customParams[8]);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 1 is cancel and id 0 is accept. onOptionsItemSelected saves only for id 0.
        MenuItem item1 = menu.add(0, 1, 0, R.string.cancel);
        item1.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.instance.config.menuIconColor)).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item2 = menu.add(0, 0, 0, R.string.aceptar);
        item2.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.instance.config.menuIconColor)).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    public void epsgCode(View v) {
        final View k = View.inflate(this, R.layout.epsg_proj4, null);

        new CustomDialog.Builder(this)
                .setView(k)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> onEpsgEntered(k, dialog, whichButton))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public void proj4Code(View v) {
        final View k = View.inflate(this, R.layout.epsg_proj42, null);

        new CustomDialog.Builder(this)
                .setView(k)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> onProj4Entered(k, dialog, whichButton))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public void captureEPSG(View v) {
        Intent intent = new Intent(this, ActivityCaptureEPSG.class);
        // Request code 99 is the one onActivityResult accepts.
        intent.putExtra("url", "https://epsg.io/");
        try {
            startActivityForResult(intent, 99);
        } catch (Exception ignore) {
            // Any failure to start the capture activity only shows a toast. The current epsg value
            // is kept.
            safeToast(R.string.err_browser, 3);
        }
    }


    /**
     * Returns the field text as typed, with no trimming, so a field holding only spaces is
     * returned rather than the default.
     */
    public final String getTextOrDefault(int id, String d) {
        String ed = ((EditText) findViewById(id)).getText().toString();
        if (!ed.isEmpty()) return ed;
        return d;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Accept builds the string with priority custom, then PROJ4, then EPSG. If the chosen mode
        // has no value, an empty string is saved, which onCreate treats as no grid.
        if (item.getItemId() == 0) {
            StringBuilder gs = new StringBuilder();
            if (customSelected) {
                String datum = datumSpinner.getSelectedText();
                String proj = projectionSpinner.getSelectedText();
                String lat = getTextOrDefault(R.id.et_origin_lat, "0");
                String lon = getTextOrDefault(R.id.et_origin_lon, "0");
                String std1 = getTextOrDefault(R.id.et_std_par1, "0");
                String std2 = getTextOrDefault(R.id.et_std_par2, "0");
                // Empty fields fall back to 0, except the scale factor, which falls back to 1.
                // With only the datum and projection chosen, the saved value is "<datum
                // label>;<projection>;0;0;0;0;1;0;0".
                String k = getTextOrDefault(R.id.et_k_factor, "1");
                String fx = getTextOrDefault(R.id.et_false_x, "0");
                String fy = getTextOrDefault(R.id.et_false_y, "0");

                gs.append(datum);
                gs.append(";");
                gs.append(proj);
                gs.append(";");
                gs.append(lat);
                gs.append(";");
                gs.append(lon);
                gs.append(";");
                gs.append(std1);
                gs.append(";");
                gs.append(std2);
                gs.append(";");
                gs.append(k);
                gs.append(";");
                gs.append(fx);
                gs.append(";");
                gs.append(fy);
            } else if (proj4Selected && proj4 != null) {
                gs.append(proj4);
            } else if (epsgSelected && epsg != null) {
                gs.append(epsg);
            }
            PreferenceStore.getPreferences(aplicacion.instance.config.placeholder).edit().putString("cust_grid", gs.toString()).apply();
        }
        // Runs for every menu item, so cancel leaves without saving.
        finish();
        return true;
    }


    public final void onEpsgEntered(View k, DialogInterface dialog, int whichButton) {
        final EditText epsgCode = (EditText) k.findViewById(R.id.et_code);
        try {
            // Non-numeric text throws here and lands in the catch. Input "0123" parses to 123 and
            // becomes "EPSG:123".
            int code = Integer.parseInt(epsgCode.getText().toString());
            String name = "EPSG:" + code;
            CRSFactory crsFactory = new CRSFactory();
            CoordinateReferenceSystem crs = crsFactory.createFromName(name);
            if (crs != null) {
                epsg = name;
            } else {
                // A failed entry clears any earlier valid code, so accepting in EPSG mode would
                // then save an empty string.
                epsg = null;
                safeToast(R.string.wrong_epsg, 3);
            }
        } catch (Exception ex) {
            epsg = null;
            safeToast(R.string.wrong_epsg, 3);
        }
        TextView tv = (TextView) findViewById(R.id.tv_epsg);
        tv.setText(epsg == null ? "" : epsg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers the request started by captureEPSG, and only a successful result with data.
        if (requestCode != 99 || resultCode != RESULT_OK || data == null) return;
        // A missing extra reads as 0. Zero or negative codes are ignored without a toast.
        int code = data.getIntExtra("epsg", 0);
        if (code > 0) {
            String name = "EPSG:" + code;
            CRSFactory crsFactory = new CRSFactory();
            CoordinateReferenceSystem crs = null;
            try {
                // A lookup exception is swallowed, so crs stays null and the toast below is shown.
                crs = crsFactory.createFromName(name);
            } catch (Exception ignore) {
            }
            // Unlike onEpsgEntered, an unknown code here keeps the previous epsg value.
            if (crs != null) {
                epsg = name;
                TextView tv = (TextView) findViewById(R.id.tv_epsg);
                tv.setText(epsg == null ? "" : epsg);
            } else
                safeToast(R.string.wrong_epsg, 3);
        }
    }

    public final void onProj4Entered(View k, DialogInterface dialog, int whichButton) {
        final EditText p4Contents = (EditText) k.findViewById(R.id.et_code);
        try {
            CRSFactory crsFactory = new CRSFactory();
            // The input is trimmed first. A string the library rejects either throws or gives
            // null, and both cases clear proj4.
            CoordinateReferenceSystem crs = crsFactory.createFromParameters("noname", p4Contents.getText().toString().trim());
            if (crs != null) {
                // Saves the library's rebuilt parameter string, not the raw input.
                proj4 = "PROJ4," + crs.getParameterString();
            } else {
                proj4 = null;
                safeToast(R.string.wrong_proj4, 3);
            }
        } catch (Exception ex) {
            proj4 = null;
            safeToast(R.string.wrong_proj4, 3);
        }
        TextView tv = (TextView) findViewById(R.id.tv_proj4);
        tv.setText(proj4 == null ? "" : proj4);

    }

    public final void onModeChecked(RadioButton rbEpsg, RadioButton rbCustom, RadioButton rbProj4, CompoundButton compoundButton, boolean b) {
        // Panel visibility comes from the radios' actual checked state, not from the flags. This
        // keeps it correct even during the nested calls triggered below.
        findViewById(R.id.ll_epsg).setVisibility(rbEpsg.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_custom).setVisibility(rbCustom.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_proj4).setVisibility(rbProj4.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_epsg).setVisibility(rbEpsg.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_proj4).setVisibility(rbProj4.isChecked() ? View.VISIBLE : View.GONE);
        // The button that changed takes its new state. Checking a button clears the other two
        // flags, while unchecking one leaves them alone. For example, checking custom while EPSG
        // is on sets customSelected true and the others false. The setChecked(false) below then
        // re-enters with b false and changes only epsgSelected.
        epsgSelected = compoundButton == rbEpsg ? b : (!b && epsgSelected);
        proj4Selected = compoundButton == rbProj4 ? b : (!b && proj4Selected);
        customSelected = compoundButton == rbCustom ? b : (!b && customSelected);
        // keep the three modes mutually exclusive
        if (b && compoundButton != rbEpsg && rbEpsg.isChecked()) {
            rbEpsg.setChecked(false);
        }
        if (b && compoundButton != rbProj4 && rbProj4.isChecked()) {
            rbProj4.setChecked(false);
        }
        if (b && compoundButton != rbCustom && rbCustom.isChecked()) {
            rbCustom.setChecked(false);
        }
    }
}
